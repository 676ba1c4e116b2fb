// Stand-in for the reporter of Google's AdWords conversion tracking SDK (an ad service, not rebuilt
// here): each report is written as one log line under the tag "AdWordsConversion".
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {
	public static final String TAG = "AdWordsConversion";

	public static void reportWithConversionId(Context context, String conversionId, String label, String value,
			boolean isRepeatable) {
		Log.i(TAG, "conversion " + conversionId + " label " + label + " value " + value + " repeatable "
				+ isRepeatable + " from " + context.getPackageName());
	}
}
