/*
 * Reports an AdWords conversion with a fixed value of "0.00", using the application context of
 * mMainActivity, which must be assigned before export_AdwordsEvent runs.
 */
package net.selroria.xapi.unity;

import android.app.Activity;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

public class AdwordsHelper {

	public static Activity mMainActivity = null;

	public static void export_AdwordsEvent(String strConversionId,
			String strLabel) {
		AdWordsConversionReporter.reportWithConversionId(mMainActivity.getApplicationContext(),
				strConversionId, strLabel, "0.00", true);
	}
}
