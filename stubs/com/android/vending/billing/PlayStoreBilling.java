// Stand-in for the Play Store's in-app billing service (not rebuilt here): an in-process store. A run
// fills its catalogue; it owns nothing and completes no purchase on its own. Its buy intent opens the
// store's purchase screen, whose answer comes back as an activity result.
package com.android.vending.billing;

import android.app.AppGlobals;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreBilling implements IInAppBillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ITEM_NOT_OWNED = 8;
	public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

	public static final PlayStoreBilling instance = new PlayStoreBilling();

	/** The catalogue: SKU -> SKU details JSON (productId, type, price, price_currency_code, ...). */
	public final Map<String, String> products = new LinkedHashMap<>();
	/** The purchases owned: purchase token -> { purchase JSON, signature }. */
	public final Map<String, String[]> owned = new LinkedHashMap<>();

	public void addProduct(String skuDetailsJson) throws JSONException {
		products.put(new JSONObject(skuDetailsJson).getString("productId"), skuDetailsJson);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_DEVELOPER_ERROR;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		// Only the IDs sent in ITEM_ID_LIST are looked up; IDs missing from the catalogue are
		// skipped without any error.
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (products.containsKey(sku)) {
				details.add(products.get(sku));
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		// In this stub only an unknown SKU is refused. The Play Store also refuses an item already
		// owned, answering ITEM_ALREADY_OWNED (7).
		if (!products.containsKey(sku)) {
			return response(RESULT_ITEM_UNAVAILABLE);
		}
		Intent screen = new Intent(ACTION_PURCHASE_SCREEN).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle answer = response(RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(AppGlobals.getInitialApplication(), 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
