/*
 * Base class for store billing adapters. It stores the activity, debug flag and encoded public
 * key, and every operation is a no-op that returns false, "n/a" or an empty string. The protected
 * onListen and onError hooks are empty callbacks that subclasses can override to receive results
 * as strings. init sets all three fields at once, while setEncodedPublicKey replaces only the key.
 */
package net.selroria.purchase;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public class PurchaseBase {
	
	protected Activity		mPurchaseActivity = null;
	/**
	 * Boxed Boolean, but the shown setters only assign a primitive, so through them it never
	 * becomes null.
	 */
	protected Boolean 		mDebugMode = false;
	protected String		mEncodedPublicKey = "";
	
	public void init(Activity purchaseActivity, String base64EncodedPublicKey, boolean bDebug)
	{
		mPurchaseActivity = purchaseActivity;
		mDebugMode = bDebug;
		mEncodedPublicKey = base64EncodedPublicKey;
	}

	public void setEncodedPublicKey(String strKey){
		mEncodedPublicKey = strKey;
	}
	
	protected void onListenPurchaseInitOK()
	{};
	
	protected void onListenRemainTransaction(String strPurchases)
	{};


	protected void onListenSkuDetails(String strSkuDetails)
	{};
	
	protected void onListenPurchaseFinished(String strPurchase)
	{};
	
	protected void onListenConsumeAllFinished()
	{};
	
	protected void onListenConsumeFinished(String strTransactionID)
	{};
	
	protected void onError(int nPurchaseErrorCode, String strResposeCode, String strErrorMsg)
	{};
		
	/**
	 * Returns "n/a" as the store identifier when no subclass supplies one.
	 */
	public String getStoreID() {
		return "n/a";
	}


	/**
	 * Both initPurchase and ProductInfo return false in this base, so a caller without a subclass
	 * sees setup and product queries as not started.
	 */
	public Boolean initPurchase(String strSkusJsonArray)
	{
		return false;
	}	

	public Boolean ProductInfo(String strSkusJsonArray)
	{
		return false;
	}
	
	public void purchaseInApp(String strSKU, String developerPayload, float fPrice) {
	}
	public void consumeAllItem() {
	}
	
	public void consumeItem(String strTransactionID) {
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	

	public void checkRemainTransaction(boolean bQuerySKU) {
	}
		
	public void getSkuDetail(List<String> lstSKU) {
	}
	
	public void destroy() {
	}
	
	public void checkReceipt(String strPaymentSeq) {
	}

	public void onListenPaymentSeq(String strTransactionID, String strPaymentSeq) {
	}
	
	/**
	 * The three SKU getters return an empty string for any SKU here, not null, so callers can
	 * concatenate the result without a null check.
	 */
	public String getSKU_PriceString(String strSku) {
		return "";
	}
	public String getSKU_CurrencyCode(String strSku) {
		return "";
	}
	
	public String getSKU_AmountMicros(String strSku) {
		return "";
	}
}
