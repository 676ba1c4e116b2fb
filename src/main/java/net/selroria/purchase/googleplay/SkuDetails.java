/*
 * Parses a product's details once from the store's JSON and keeps that JSON for toJsonString. Each
 * field is read with optString, so a missing key becomes "" and only malformed JSON throws.
 */
package net.selroria.purchase.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store gives them (productId, price, price_currency_code,
 * price_amount_micros, ...).
 */
public class SkuDetails {
	String mSku;
	String mPrice;
	String mPriceCurrencyCode;
	String mPriceAmountMicros;
	String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mPriceCurrencyCode = o.optString("price_currency_code");
		// The field is a number in the JSON, and optString returns its text. For example, 1990000
		// becomes "1990000".
		mPriceAmountMicros = o.optString("price_amount_micros");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}

	public String getPriceAmountMicros() {
		return mPriceAmountMicros;
	}

	public String toJsonString() {
		return mJson;
	}

	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
