package net.selroria.xapi.unity;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import net.selroria.purchase.PurchaseBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge between MainActivity and the game. The game reaches the activity and the purchase
 * module through the static fields, and every answer goes to "GlobalScriptManager" under the name of
 * the method that sends it.
 */
public class Xapi {
	public static Activity mMainActivity = null;
	public static PurchaseBase mPurchase = null;

	public static void init(Activity act, PurchaseBase purchase) {
		mMainActivity = act;
		mPurchase = purchase;
		AdwordsHelper.mMainActivity = act;
		PlatformAuth.init(act);
	}

	/**
	 * Passes a notification's "reqcode" and "param" on as one JSON object. An intent without a
	 * reqcode, such as a plain launch, sends nothing.
	 */
	public static void onNewIntent(Intent intent) {
		if (!intent.hasExtra("reqcode")) {
			return;
		}
		send("onNewIntent", json("reqcode", intent.getIntExtra("reqcode", 0), "param", intent.getStringExtra("param")));
	}

	public static void onPurchaseInitOK() {
		send("onPurchaseInitOK", "");
	}

	public static void onNMSkuDetails(String strSkuDetails) {
		send("onNMSkuDetails", strSkuDetails);
	}

	public static void onNMRemainTransactions(String strPurchases) {
		send("onNMRemainTransactions", strPurchases);
	}

	public static void onNMPurchase(String strPurchase) {
		send("onNMPurchase", strPurchase);
	}

	public static void onNMConsumeSuccess(String strTransactionID) {
		send("onNMConsumeSuccess", strTransactionID);
	}

	public static void onNMPurchaseError(int nPurchaseErrorCode, String strResposeCode, String strErrorMsg) {
		send("onNMPurchaseError", json("code", nPurchaseErrorCode, "response", strResposeCode, "message", strErrorMsg));
	}

	private static void send(String method, String message) {
		UnityPlayer.UnitySendMessage("GlobalScriptManager", method, message);
	}

	private static String json(Object... keysAndValues) {
		JSONObject obj = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				obj.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
}
