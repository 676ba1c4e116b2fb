/*
 * Drives Play Store in-app billing through the bound IInAppBillingService, keeping the connection,
 * the set-up flag and the one purchase flow in flight as fields shared by all calls. startSetup
 * fills mService and, once isBillingSupported answers OK, sets mSetupDone. launchPurchaseFlow
 * parks its request code and listener until the activity passes the screen's result to
 * handleActivityResult. queryInventory and consume run on a fresh thread through async, and their
 * listener calls are posted back to the main looper. Every purchase, whether from the purchase
 * screen or from the owned list, goes through verify before it reaches a listener or an Inventory.
 */
package net.selroria.purchase.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Works over the Play Store's in-app billing service (API 3). startSetup binds the service; every
 * other call needs set-up to have succeeded and throws IllegalStateException before. The async calls
 * work off the main thread and answer their listener on it. A purchase is reported only when its
 * signature verifies against the public key given here (SHA1withRSA, X.509 key in Base64).
 */
public class IabHelper {
	/**
	 * Zero is the store's success code. The IABHELPER_ codes below are negative, apart from the
	 * store's own codes, and reach listeners in IabResult the same way.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * Passed as the API version to every service call, including the isBillingSupported check in
	 * startSetup.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnQuerySkuDetailsFinishedListener {
		void onQuerySkuDetailFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";
	/**
	 * Set only when the support check in startSetup succeeds, and cleared by dispose.
	 * checkSetupDone reads it to refuse calls made too early or after dispose.
	 */
	boolean mSetupDone = false;
	/**
	 * Null until the service connects, and again after a disconnect or dispose.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * mRequestCode and mPurchaseListener describe the single purchase flow under way. A second
	 * launchPurchaseFlow overwrites both, so only the latest flow's result is answered.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Bound to the main looper, so async answers run on the main thread whichever thread posts
	 * them.
	 */
	final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	/**
	 * The listener is answered either at once, when binding fails, or later from
	 * onServiceConnected. Other calls must wait for a successful answer, because mSetupDone is
	 * only true from then on.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// On a non-OK answer the store's own code goes to the listener and mSetupDone
					// stays false, so later calls still throw.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// Set before the listener runs, so the listener can start queries or purchases
					// straight away.
					mSetupDone = true;
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
		};
		// The package is set so the intent is explicit, which bindService requires from Android
		// 5.0 on.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Nulled so that dispose won't unbind a connection that was never bound. The listener
			// is then answered synchronously with code 3.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Can be called more than once: a second call finds mServiceConn null and skips unbinding.
	 * Clearing mPurchaseListener makes a late purchase result return false from
	 * handleActivityResult.
	 */
	public void dispose() {
		mSetupDone = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * A failing getBuyIntent is answered synchronously. The code and listener are stored only when
	 * the purchase screen is about to start, and its result arrives through handleActivityResult,
	 * which the activity must call from onActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// An empty fill-in intent and zero flags start the store's PendingIntent as it is.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// The screen never opened, so no activity result will come to clear the listener.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Takes only the result of the purchase flow under way, and answers its listener with the
	 * verified purchase or a failure. Returns false for any other result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A different request code belongs to some other screen. A null listener means no flow is
		// under way, or it was already answered or disposed.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a listener that starts a new purchase keeps its own
		// listener stored.
		mPurchaseListener = null;
		Purchase purchase = null;
		IabResult result;
		// The cases are checked in order. Cancel gives -1005, any other non-OK result gives -1006,
		// OK without data gives -1002, and a non-zero RESPONSE_CODE is passed on as it is. A
		// missing RESPONSE_CODE reads as 0 and counts as success. For example, RESULT_OK with
		// RESPONSE_CODE 7 answers IabResult(7).
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (data.getIntExtra("RESPONSE_CODE", 0) != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(data.getIntExtra("RESPONSE_CODE", 0), "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// verify also returns false when either extra is missing, so absent purchase data ends
			// here with -1003.
			if (!verify(purchaseData, dataSignature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Missing or unverified purchase data.");
			} else {
				try {
					// The JSON is parsed only after its signature has checked out.
					purchase = new Purchase(purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase result: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Owned purchases are always queried. SKU details are fetched only when querySkuDetails is
	 * true and moreSkus is non-empty. checkSetupDone throws on the caller's thread, before any
	 * thread starts.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		async(() -> {
			Inventory inv = new Inventory();
			IabResult result = queryInventory(true, querySkuDetails ? moreSkus : null, inv);
			// The Runnable captures the result and inv, so the listener sees them on the main
			// thread.
			return () -> listener.onQueryInventoryFinished(result, inv);
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Passes false for purchases, so only the SKU details are filled in.
	 */
	public void querySkuDetailAsync(final List<String> skus, final OnQuerySkuDetailsFinishedListener listener) {
		checkSetupDone("querySkuDetails");
		async(() -> {
			Inventory inv = new Inventory();
			IabResult result = queryInventory(false, skus, inv);
			return () -> listener.onQuerySkuDetailFinished(result, inv);
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		async(() -> {
			IabResult result = consume(purchase);
			return () -> listener.onConsumeFinished(purchase, result);
		});
	}

	public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		checkSetupDone("consume");
		// Copied so the worker is unaffected by later changes to the caller's list. The same copy
		// goes back with the results, so results.get(i) belongs to toConsume.get(i).
		final List<Purchase> toConsume = new ArrayList<Purchase>(purchases);
		async(() -> {
			List<IabResult> results = new ArrayList<IabResult>();
			// Consumed one after another. A failed consume is recorded and does not stop the rest.
			for (Purchase purchase : toConsume) {
				results.add(consume(purchase));
			}
			return () -> listener.onConsumeMultiFinished(toConsume, results);
		});
	}

	/** Runs work off the main thread, then the answer that it returns on the main thread. */
	void async(final Supplier<Runnable> work) {
		// work.get() runs on a new thread for each call, and the Runnable it returns is posted to
		// the main looper. Two calls may run at once, and their answers can arrive in either
		// order.
		new Thread(() -> mMainHandler.post(work.get()), "IabHelper").start();
	}

	/**
	 * Fills inv with the owned purchases whose signature verifies (when purchases is set) and with
	 * the details of the given SKUs.
	 */
	IabResult queryInventory(boolean purchases, List<String> skus, Inventory inv) {
		// Owned purchases are put in first and SKU details second. A failure in the details step
		// returns an error while inv already holds the purchases.
		String packageName = mContext.getPackageName();
		try {
			if (purchases) {
				Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
				int response = owned.getInt("RESPONSE_CODE");
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing inventory (querying owned items).");
				}
				List<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST are read as parallel
				// lists by index. A purchase that fails verification is only logged, and the
				// overall result stays OK.
				for (int i = 0; i < purchaseData.size(); i++) {
					if (verify(purchaseData.get(i), signatures.get(i))) {
						Purchase purchase = new Purchase(purchaseData.get(i), signatures.get(i));
						// Keyed by SKU, so of two owned purchases with the same productId only the
						// later one stays.
						inv.mPurchaseMap.put(purchase.getSku(), purchase);
					} else {
						logDebug("Purchase signature verification failed, not adding: " + purchaseData.get(i));
					}
				}
			}
			// A null or empty list skips the getSkuDetails call entirely.
			if (skus != null && !skus.isEmpty()) {
				Bundle query = new Bundle();
				// Copied into an ArrayList because putStringArrayList accepts only that type.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
				Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
				int response = details.getInt("RESPONSE_CODE");
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing inventory (querying prices of items).");
				}
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					SkuDetails skuDetails = new SkuDetails(json);
					inv.mSkuMap.put(skuDetails.getSku(), skuDetails);
				}
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			// Thrown by the Purchase or SkuDetails constructor. It abandons the entries that
			// follow and reports -1002.
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
	}

	IabResult consume(Purchase purchase) {
		// Purchase reads purchaseToken with optString, so a missing token is "" and gives -1007
		// without calling the service.
		if (purchase.getToken().isEmpty()) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error consuming sku " + purchase.getSku());
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
		}
	}

	/** True only when signature is the key's SHA1withRSA signature of signedData. */
	boolean verify(String signedData, String signature) {
		// Missing data or signature fails verification instead of throwing.
		if (signedData == null || signature == null) {
			return false;
		}
		try {
			// The key is decoded on every call. A key that is not valid Base64 or X.509 throws,
			// lands in the catch and returns false, so every purchase then fails with -1003.
			byte[] key = Base64.decode(mSignatureBase64, Base64.DEFAULT);
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
			// String.getBytes uses the platform default charset, which on Android is UTF-8.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(mDebugTag, msg);
		}
	}
}
