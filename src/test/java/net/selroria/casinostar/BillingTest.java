/*
 * Drives the purchase module the way the game does, through Xapi.mPurchase once MainActivity is
 * set up, against the products and owned purchases held in PlayStoreBilling.instance. Each test
 * resets that store and creates a fresh RSA key, which signedPurchase uses to sign purchases the
 * app should accept. Answers are read back by method name with Unity.await and Unity.messages, as
 * JSON where the game receives JSON.
 */
package net.selroria.casinostar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBilling;

import net.selroria.purchase.PurchaseBase;
import net.selroria.xapi.unity.Xapi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

/** The purchase jobs, as the game drives them through Xapi.mPurchase, against the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * The exact string is expected back as "skudetails" in paidPurchaseReachesUnity.
	 * price_amount_micros is the price times one million: 1.99 becomes 1990000.
	 */
	static final String GEMS = "{\"productId\":\"gems_10\",\"type\":\"inapp\",\"price\":\"$1.99\","
			+ "\"price_currency_code\":\"USD\",\"price_amount_micros\":1990000,\"title\":\"10 gems\"}";
	static final String COINS = "{\"productId\":\"coins_500\",\"type\":\"inapp\",\"price\":\"$4.99\","
			+ "\"price_currency_code\":\"USD\",\"price_amount_micros\":4990000,\"title\":\"500 coins\"}";
	/**
	 * A JSON array of SKUs, the form initPurchase and ProductInfo take.
	 */
	static final String SKUS = "[\"gems_10\",\"coins_500\"]";

	PlayStoreBilling store = PlayStoreBilling.instance;
	ShadowActivity activity;
	PurchaseBase purchase;
	KeyPair appKey;

	@Before
	public void startApp() throws Exception {
		store.products.clear();
		store.owned.clear();
		store.addProduct(GEMS);
		store.addProduct(COINS);
		activity = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
		// Read only after the activity is built, since Xapi.init fills the field.
		purchase = Xapi.mPurchase;
		// A new key per test. Only initWithAppKey hands its public half to the module, so
		// purchases signed with it verify only after that call.
		appKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	/** Test code alone plays the paid store: the purchase JSON signed with key. */
	static String[] signedPurchase(KeyPair key, String sku, String payload, String token) throws Exception {
		// The signature covers this exact string, so it has to reach verify unchanged, and it is
		// compared verbatim as receiptData in paidPurchaseReachesUnity.
		String json = new JSONObject().put("orderId", "GPA." + token).put("productId", sku).put("developerPayload", payload)
				.put("purchaseToken", token).put("purchaseState", 0).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key.getPrivate());
		signer.update(json.getBytes());
		// NO_WRAP leaves no line breaks, and Base64.DEFAULT decoding in verify accepts that form.
		return new String[] { json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP) };
	}

	void initWithAppKey() throws Exception {
		// The key must be set before initPurchase, so that owned purchases found during set-up are
		// checked against it.
		purchase.setEncodedPublicKey(Base64.encodeToString(appKey.getPublic().getEncoded(), Base64.NO_WRAP));
		assertTrue(purchase.initPurchase(SKUS));
		Unity.await("onPurchaseInitOK");
	}

	/** Buys sku and answers the store's purchase screen with resultCode and data. */
	void buy(String sku, String payload, int resultCode, Intent data) throws Exception {
		// The screen is requested asynchronously, so the test idles until Robolectric records the
		// IntentSender request.
		purchase.purchaseInApp(sku, payload, 1.99f);
		Unity.idleUntil(() -> activity.getLastIntentSenderRequest() != null);
		ShadowActivity.IntentSenderRequest screen = activity.getLastIntentSenderRequest();
		// The request code the purchase module is expected to use. handleActivityResult matches
		// results against it.
		assertEquals(10001, screen.requestCode);
		// Delivers the result as the store's screen would, through the activity's
		// onActivityResult.
		activity.callOnActivityResult(screen.requestCode, resultCode, data);
	}

	static Intent paid(String[] signed) {
		// Uses the extras handleActivityResult reads. RESPONSE_CODE 0 makes it go on to verify the
		// signature.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", signed[0]).putExtra("INAPP_DATA_SIGNATURE", signed[1]);
	}

	@Test
	public void setUpReportsInitAndSkuDetails() throws Exception {
		// The first initPurchase returns true. A second one after set-up returns false.
		assertTrue(purchase.initPurchase(SKUS));
		assertEquals("", Unity.await("onPurchaseInitOK"));
		JSONArray details = new JSONArray(Unity.await("onNMSkuDetails"));
		assertEquals(2, details.length());
		JSONObject gems = details.getJSONObject(0);
		// Each detail is renamed to sku, price, currency and amount. The amount keeps the micros
		// text, so 1990000 stays "1990000".
		assertEquals("gems_10 $1.99 USD 1990000", gems.get("sku") + " " + gems.get("price") + " " + gems.get("currency") + " " + gems.get("amount"));
		assertFalse(purchase.initPurchase(SKUS));
	}

	@Test
	public void setUpFailsWithoutBillingServiceAndCanBeRetried() throws Exception {
		// With the action unbindable, bindService fails and startSetup answers at once with code
		// 3. The game is expected to get code 4 with response "3".
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		assertTrue(purchase.initPurchase(SKUS));
		JSONObject error = new JSONObject(Unity.await("onNMPurchaseError"));
		assertEquals(4, error.getInt("code"));
		assertEquals("3", error.getString("response"));
		assertTrue(Unity.messages("onPurchaseInitOK").isEmpty());
		assertTrue("a failed set-up leaves no helper behind", purchase.initPurchase(SKUS));
	}

	@Test
	public void productInfoFillsPriceLookups() throws Exception {
		// With an empty list, set-up fetches no details, so only coins_500 gets prices from
		// ProductInfo. Lookups for unfetched SKUs, such as gems_10, return "".
		purchase.initPurchase("");
		Unity.await("onPurchaseInitOK");
		assertTrue(purchase.ProductInfo("[\"coins_500\"]"));
		assertEquals(1, new JSONArray(Unity.await("onNMSkuDetails")).length());
		assertEquals("$4.99", purchase.getSKU_PriceString("coins_500"));
		assertEquals("USD", purchase.getSKU_CurrencyCode("coins_500"));
		assertEquals("4990000", purchase.getSKU_AmountMicros("coins_500"));
		assertEquals("", purchase.getSKU_PriceString("gems_10"));
		assertEquals("pstore", purchase.getStoreID());
	}

	@Test
	public void purchaseCancelledOrUnknownIsError1() throws Exception {
		initWithAppKey();
		// A cancelled screen reaches the game as code 1 with IabHelper's -1005.
		buy("gems_10", "tx-1", Activity.RESULT_CANCELED, null);
		JSONObject error = new JSONObject(Unity.await("onNMPurchaseError"));
		assertEquals(1, error.getInt("code"));
		assertEquals("-1005", error.getString("response"));

		// For a SKU the store doesn't know, getBuyIntent fails, and the store's code, here 4, is
		// passed on. The wait counts to two because the first error is still recorded.
		purchase.purchaseInApp("no_such_item", "tx-2", 1f);
		Unity.idleUntil(() -> Unity.messages("onNMPurchaseError").size() == 2);
		assertEquals("4", new JSONObject(Unity.await("onNMPurchaseError")).getString("response"));
		assertTrue(Unity.messages("onNMPurchase").isEmpty());
	}

	@Test
	public void paidPurchaseReachesUnity() throws Exception {
		initWithAppKey();
		String[] signed = signedPurchase(appKey, "gems_10", "tx-1", "token-1");
		buy("gems_10", "tx-1", Activity.RESULT_OK, paid(signed));
		JSONObject bought = new JSONObject(Unity.await("onNMPurchase"));
		// transactionId is the payload given to purchaseInApp, and receiptData is the signed JSON
		// unchanged.
		assertEquals("tx-1", bought.getString("transactionId"));
		assertEquals("gems_10", bought.getString("itemId"));
		assertEquals("pstore", bought.getString("marketTID"));
		assertEquals(signed[0], bought.getString("receiptData"));
		assertEquals(GEMS, bought.getString("skudetails"));
	}

	@Test
	public void purchasesSignedWithAnotherKeyAreRefused() throws Exception {
		KeyPair otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// This owned purchase is signed with another key, so verification drops it during set-up.
		// The test expects no onNMRemainTransactions message at all, not even an empty one.
		store.owned.put("token-0", signedPurchase(otherKey, "coins_500", "tx-0", "token-0"));
		initWithAppKey();
		// A fresh purchase signed with the wrong key ends as code 1 with -1003, and no
		// onNMPurchase is sent.
		buy("gems_10", "tx-1", Activity.RESULT_OK, paid(signedPurchase(otherKey, "gems_10", "tx-1", "token-1")));
		JSONObject error = new JSONObject(Unity.await("onNMPurchaseError"));
		assertEquals(1, error.getInt("code"));
		assertEquals("-1003", error.getString("response"));
		assertTrue(Unity.messages("onNMPurchase").isEmpty());
		assertTrue(Unity.messages("onNMRemainTransactions").isEmpty());
	}

	@Test
	public void remainingPurchasesAreReportedAndConsumed() throws Exception {
		// Both purchases are owned before set-up and reported together under "purchases" in
		// insertion order, so tx-1 comes first.
		store.owned.put("token-1", signedPurchase(appKey, "gems_10", "tx-1", "token-1"));
		store.owned.put("token-2", signedPurchase(appKey, "coins_500", "tx-2", "token-2"));
		initWithAppKey();
		JSONArray remain = new JSONObject(Unity.await("onNMRemainTransactions")).getJSONArray("purchases");
		assertEquals(2, remain.length());
		assertEquals("tx-1", remain.getJSONObject(0).getString("transactionId"));

		// Consumed by transaction id, that is, the payload. The store then holds only token-2.
		purchase.consumeItem("tx-1");
		assertEquals("tx-1", Unity.await("onNMConsumeSuccess"));
		assertEquals("[token-2]", store.owned.keySet().toString());

		// Consuming runs off the main thread, so the test idles until the store is empty and no
		// error was sent.
		purchase.consumeAllItem();
		Unity.idleUntil(() -> store.owned.isEmpty());
		assertTrue(Unity.messages("onNMPurchaseError").isEmpty());

		purchase.destroy();
		// destroy is expected to unbind exactly one service connection and to allow initPurchase
		// to succeed again.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertTrue("destroy lets billing be set up anew", purchase.initPurchase(SKUS));
	}

	@Test
	public void callsBeforeSetUpEndsAreErrorsAndAfterDestroyAreDropped() throws Exception {
		store.owned.put("token-1", signedPurchase(appKey, "gems_10", "tx-1", "token-1"));
		initWithAppKey();
		Unity.await("onNMRemainTransactions");
		// After destroy, both consume calls are dropped: no message is sent and the store keeps
		// token-1.
		purchase.destroy();
		purchase.consumeItem("tx-1");
		purchase.consumeAllItem();

		// Set-up is not awaited, so the next three calls arrive before it ends. They are expected
		// to fail with -1008 and codes 3, 1 and 2 in call order, although ProductInfo still
		// returns true.
		purchase.initPurchase(SKUS);
		assertTrue(purchase.ProductInfo(SKUS));
		purchase.purchaseInApp("gems_10", "tx-2", 1.99f);
		purchase.consumeItem("tx-1");
		List<String> errors = Unity.messages("onNMPurchaseError");
		assertEquals(3, errors.size());
		for (int i = 0; i < 3; i++) {
			JSONObject error = new JSONObject(errors.get(i));
			assertEquals(new int[] { 3, 1, 2 }[i], error.getInt("code"));
			assertEquals("-1008", error.getString("response"));
		}
		assertEquals("[token-1]", store.owned.keySet().toString());
	}

	@Test
	public void consumingATokenTheStoreDoesNotKnowIsError2() throws Exception {
		store.owned.put("token-1", signedPurchase(appKey, "gems_10", "tx-1", "token-1"));
		initWithAppKey();
		Unity.await("onNMRemainTransactions");
		// The store forgets the token after the module has listed it, so consumeItem reaches the
		// store, which answers 8. The game gets code 2.
		store.owned.clear();
		purchase.consumeItem("tx-1");
		JSONObject error = new JSONObject(Unity.await("onNMPurchaseError"));
		assertEquals(2, error.getInt("code"));
		assertEquals("8", error.getString("response"));
	}
}
