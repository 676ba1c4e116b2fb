package net.selroria.xapi.unity;

import android.app.Activity;

public class AdwordsHelper {

	public static Activity mMainActivity = null;

	public static void export_AdwordsEvent(String strConversionId,
			String strLabel) {
	}
}
