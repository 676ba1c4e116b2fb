/*
 * Wraps a Google Play billing helper behind the callbacks of PurchaseBase. initPurchase creates
 * the helper and starts asynchronous setup, and it also parses the SKU list.
 * checkRemainTransaction (which ProductInfo also triggers) queries the inventory, rebuilds the
 * pending-consume list and reports leftover purchases and SKU details as JSON. purchaseInApp first
 * queries the SKU and then launches the purchase flow, and the purchase listener stores the new
 * purchase so that consumeItem or consumeAllItem can consume it by developer payload. The state
 * shared across these async callbacks is mHelper, mListConsumeCheck and mListSkuDetails, and
 * handleActivityResult must receive the activity's results for a purchase to finish.
 */
package net.selroria.casinostar;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.selroria.purchase.PurchaseBase;
import net.selroria.purchase.PurchaseErrorCode;
import net.selroria.purchase.googleplay.IabHelper;
import net.selroria.purchase.googleplay.IabResult;
import net.selroria.purchase.googleplay.Inventory;
import net.selroria.purchase.googleplay.Purchase;
import net.selroria.purchase.googleplay.SkuDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseModule extends PurchaseBase {
    static final String TAG = "CASINOSTAR";

    /**
     * Set by initPurchase before setup has finished, and cleared again by a failed setup or by
     * destroy. The purchase, query, consume and activity-result methods return early or do nothing
     * while it is null.
     */
    public IabHelper mHelper = null;
    /**
     * Purchases awaiting consumption, held as copies rebuilt from their original JSON and
     * signature. An inventory query replaces the whole list, a finished purchase replaces it with
     * that single purchase, and the consume listeners shrink or clear it.
     */
    List<Purchase> mListConsumeCheck = new ArrayList<Purchase>();
    /**
     * The latest SKU details from a query. The purchase JSON and the getSKU_ lookups read them,
     * and each successful query replaces the list instead of merging into it.
     */
    List<SkuDetails> mListSkuDetails = new ArrayList<SkuDetails>();
    /**
     * SKUs parsed from a JSON array string. They are used only when checkRemainTransaction is
     * asked to query SKU details.
     */
    List<String> mSkuList = new ArrayList<String>();

    /**
     * This is GooglePlay version!
     */
    public String getStoreID() {
        // Written as marketTID into every purchase JSON built by convertToJSON.
        return "pstore";
    }

    /**
     * Initialize Google InApp
     * @return Boolean
     */
    public Boolean initPurchase(String strSkusJsonArray)
    {
        // create the helper, passing it our context and the public key to verify signatures with
        if( mHelper != null ) {
            // A second call changes nothing, and it does not even reparse the SKU list. Calling
            // again works only after a failed setup or destroy has nulled the helper.
            return false;
        }

        Log.d(TAG, "initPurchase PublicKey : " + mEncodedPublicKey);
        // mPurchaseActivity and mEncodedPublicKey are not declared here, so they come from
        // PurchaseBase and must be set before this call.
        mHelper = new IabHelper(mPurchaseActivity, mEncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(mDebugMode, "CASINOSTAR_IabHelper");

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // This runs later, after initPurchase has already returned true.
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.d(TAG, "PURCHASE_PURCHASE_INIT_ERROR.");
                    // Clearing the helper makes purchaseInApp, checkRemainTransaction, the consume
                    // calls, getSkuDetail and handleActivityResult skip their work, and lets
                    // initPurchase be retried.
                    mHelper = null;

                    // The numeric response code is sent as a string, alongside the helper's
                    // message.
                    onError(PurchaseErrorCode.ERROR_PURCHASE_INITIALIZE_FAIL, Integer.toString(result.getResponse()), result.getMessage());
                    return;
                }

                Log.d(TAG, "Billing Setup successful..");
                // IAB is fully set up.
                onListenPurchaseInitOK();
            }
        });

        // The list is parsed right after setup starts, without waiting for it. An empty string
        // keeps the SKUs parsed by an earlier call.
        if( strSkusJsonArray.equals("") == false ){
            //add Skulist..
            mSkuList.clear();
            try {
                JSONArray ja = new JSONArray(strSkusJsonArray);
                for( int i = 0; i < ja.length(); i++ ) {
                    mSkuList.add(ja.getString(i));
                }
            } catch (JSONException e) {
                // The list was cleared first, so text that is not a JSON array leaves it empty.
                e.printStackTrace();
            }
        }
        Log.d(TAG, "initPurchase complete");

        // True only means setup was started. Success or failure arrives later through
        // onListenPurchaseInitOK or onError.
        return true;
    }

    /**
     * Replaces the SKU list the same way initPurchase does, then starts an inventory query whose
     * results arrive in mQueryFinishedListener. It returns true even when no helper exists and
     * nothing is queried.
     */
    public Boolean ProductInfo(String strSkusJsonArray)
    {
        if( strSkusJsonArray.equals("") == false ){
        //add Skulist..
        mSkuList.clear();
        try {
            JSONArray ja = new JSONArray(strSkusJsonArray);
            for( int i = 0; i < ja.length(); i++ ) {
                mSkuList.add(ja.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    Log.d(TAG, "ProductInfo complete");

        // With a non-empty SKU list, SKU details are fetched as well as owned purchases.
        checkRemainTransaction(true);
        return true;
    }

    /**
     * call buy productId
     * The result is delivered to mPurchaseFinishedListener.
     * @param strSKU
     */
    public void purchaseInApp(String strSKU, final String developerPayload, float fPrice)
    {
        // The SKU's details are queried first so the purchase JSON can include them, and the
        // purchase flow is launched from that query's callback.
        Log.d(TAG, "PurchaseModule::purchaseInApp : " + strSKU);
        if( mHelper == null )
        {
            Log.d(TAG, "PurchaseModule::purchaseInApp (mHelper is null.)");
            return;
        }
        try {
            List<String> lstSku = new ArrayList<String>();
            lstSku.add(strSKU);

            mHelper.queryInventoryAsync(true, lstSku, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        // A failed query still launches the purchase and keeps the old details
                        // cache.
                        if (result.isSuccess()) {
                            // Replaces the cache with this query's results, so details cached for
                            // other SKUs by an earlier query may no longer be found.
                            mListSkuDetails = inv.getAllSkuDetails();
                            Log.d(TAG, "PurchaseModule::purchaseInApp queryInventoryAsync finished : " + "mListSkuDetails.size()=" + mListSkuDetails.size() );
                        }

                        Log.d(TAG, "PurchaseModule::purchaseInApp launchPurchaseFlow : " + strSKU);

                        // 10001 is the request code the helper tags this flow with. The result
                        // reaches mPurchaseFinishedListener only once handleActivityResult
                        // forwards it.
                        mHelper.launchPurchaseFlow(mPurchaseActivity, strSKU, 10001, mPurchaseFinishedListener, developerPayload );
                    }

            });//[end] mHelper.queryInventoryAsync
        } catch ( IllegalStateException  ex) {
            // Catches only what the query call throws synchronously. Anything thrown by
            // launchPurchaseFlow inside the later callback is not caught here.
            Log.d(TAG, "PurchaseModule::Exception : " + ex);
            onError(PurchaseErrorCode.ERROR_PURCHASE_PURCHASE_FAIL, Integer.toString(IabHelper.IABHELPER_UNKNOWN_ERROR), ex.getMessage());
        }
    }

    /**
     * Purchase Destroys.
     */
    public void destroy() {
        // Disposing and then nulling the helper lets initPurchase run again.
        if (mHelper != null) {
            Log.d(TAG, "PurchaseModule::destroy mHelper is null");
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * Returning false tells the caller the result was not consumed here, which also happens before
     * init or after destroy.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if( mHelper == null ) {
            return false;
        }
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * check for remain transaction, so we can re-process these transaction.
     *      - if purchased product, then listen
     *      - if consumed, just ignore
     */
    public void checkRemainTransaction(boolean bQuerySKU)
    {
        // Both branches deliver to mQueryFinishedListener, so results show up as
        // onListenRemainTransaction, onListenSkuDetails or onError.
        if( mHelper != null ) {
           Log.d(TAG, "PurchaseModule::checkRemainTransaction starting consumeAsync.. SKUCount : " + mSkuList.size() + " bQuerySKU :" + bQuerySKU ) ;
            try {
                // Asking for SKU details needs a non-empty SKU list to query.
                if( bQuerySKU && mSkuList.size() > 0 ) { // To query remained SKU items. do this ONLY in case we have SKU list.
                    mHelper.queryInventoryAsync(true, mSkuList, mQueryFinishedListener);
                }else{
                    Log.d(TAG, "PurchaseModule::checkRemainTransaction starting consumeAsync..") ;
                    // The one-argument query fetches owned purchases only, so the listener finds
                    // no SKU details and skips that callback.
                    mHelper.queryInventoryAsync(mQueryFinishedListener);
                }
            } catch (IllegalStateException e) {
                onError(PurchaseErrorCode.ERROR_PURCHASE_GETREMAINTRANSACTION_FAIL, Integer.toString(IabHelper.IABHELPER_UNKNOWN_ERROR), e.getMessage());
            }
        }
    }

    public void consumeAllItem()
    {
        // Consumes the whole pending list in one call. With an empty list or no helper it does
        // nothing and no callback fires.
        Log.d(TAG, "consumeAllItem count : " + mListConsumeCheck.size());
        if( mListConsumeCheck.size() > 0 && mHelper != null ) {
            Log.d(TAG, "PurchaseModule::consumeAllItem starting consumeAsync..");
            try {
                // The live list is passed on, and the multi listener clears it only if every
                // consume succeeded.
                mHelper.consumeAsync(mListConsumeCheck, mConsumeMultiFinishedListener);
            } catch (IllegalStateException  ex) {
                Log.d(TAG, "PurchaseModule::consumeAllItem Exception : " + ex.toString() );
                onError(PurchaseErrorCode.ERROR_PURCHASE_CONSUME_FAIL, Integer.toString(IabHelper.IABHELPER_UNKNOWN_ERROR), ex.getMessage());
            }
        }
    }
    /**
     * @param strTransactionID Consume Transaction ID
     */
    public void consumeItem(String strTransactionID)
    {
        if( mHelper == null )
        {
            Log.d(TAG, "PurchaseModule::consumeItem (mHelper is null.)");
            return;
        }
        //check strTransactionID..
        for( int i = 0; i < mListConsumeCheck.size(); i++ ){
            Purchase pd = mListConsumeCheck.get(i);
            String strPayload = pd.getDeveloperPayload();
            Log.d(TAG, "PurchaseModule::consumeItem strPayload : " + strPayload + " strTransactionID:" + strTransactionID );
            if( strPayload.equals(strTransactionID) ){
                //consumeAsync..
                try {
                    Log.d(TAG, "PurchaseModule::consumeItem::consumeAsync strTransactionID : " + strTransactionID);
                    // The list is left unchanged here, and mConsumeFinishedListener removes the
                    // entry after a successful consume.
                    mHelper.consumeAsync(pd, mConsumeFinishedListener);
                } catch ( IllegalStateException  ex) {
                    Log.d(TAG, "PurchaseModule::consumeItem Exception : " + ex.toString() );
                    onError(PurchaseErrorCode.ERROR_PURCHASE_CONSUME_FAIL, Integer.toString(IabHelper.IABHELPER_UNKNOWN_ERROR), ex.getMessage());
                }
            }else{
                Log.d(TAG, "PurchaseModule::consumeItem strPayload differs from strTransactionID.");
            }
        }
    }

    /**
     * An empty list, or no helper, does nothing. The listener only reports failure; details from
     * this query are not stored.
     */
    public void getSkuDetail(List<String> lstSKU)
    {
        // Failures are reported through mQuerySkuFinishedListener, while synchronous
        // IllegalStateException is reported right here.
        if( lstSKU.size() > 0 && mHelper != null ) {
            Log.d(TAG, "starting querySkuDetailAsync..");
            try {
                mHelper.querySkuDetailAsync(lstSKU, mQuerySkuFinishedListener);
            } catch (IllegalStateException e) {
                onError(PurchaseErrorCode.ERROR_PURCHASE_QUERY_SKU_FAIL, Integer.toString(IabHelper.IABHELPER_UNKNOWN_ERROR), e.getMessage());
            }
        }
    }
    /*******************************************************************************************
    *  Listeners
    *******************************************************************************************/
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener =
            new IabHelper.QueryInventoryFinishedListener() {
        // Handles every inventory query from checkRemainTransaction. On success it rebuilds the
        // pending list, reports leftover purchases, then reports and caches SKU details.
        public void onQueryInventoryFinished(IabResult result, Inventory purchases) {
            if( result != null ) {
                Log.d(TAG, "onQueryInventoryFinished:: " + result.toString());
            }
            else {
                Log.d(TAG, "onQueryInventoryFinished In" );
            }
            if( result != null && purchases != null )
            {
                Log.d(TAG, "onQueryInventoryFinished::Result : " + result.toString() + " Inventory : " + purchases.toString());
            }
            // On failure only onError fires, and neither list is changed.
            if( result.isFailure() ) {
                Log.d(TAG, "onQueryInventoryFinished::Error : " + Integer.toString(result.getResponse()) + " Inventory : " + result.getMessage());
                onError(PurchaseErrorCode.ERROR_PURCHASE_GETREMAINTRANSACTION_FAIL, Integer.toString(result.getResponse()), result.getMessage());
            }else{
                try {
                     // If rebuilding a copy throws partway, the list keeps only the copies made
                     // before the error.
                     mListConsumeCheck.clear();
                     for( Purchase item :  purchases.getAllPurchases() )
                     {
                         mListConsumeCheck.add(new Purchase(item.getOriginalJson(), item.getSignature()));
                     }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                List<Purchase> lstRemainPurchases = purchases.getAllPurchases(); //receipt
                int nSizeRemainPurchases = lstRemainPurchases.size();
                Log.d(TAG, "onQueryInventoryFinished::RemainPurchases Count : " + nSizeRemainPurchases );
                // With no owned purchases, onListenRemainTransaction is not called.
                if( nSizeRemainPurchases > 0 ) {
                    JSONArray arrPurchase= new JSONArray();
                    for( int i = 0; i < nSizeRemainPurchases; i++ ){
                        Purchase pr = lstRemainPurchases.get(i);
                        // The skudetails field uses the details cached before this query, because
                        // mListSkuDetails is replaced only further down. On the first query after
                        // init that field is an empty string.
                        arrPurchase.put(convertToJSON(pr));
                        Log.d(TAG, "onQueryInventoryFinished::RemainPurchases Item : " + pr.getOriginalJson() + " Signature : " + pr.getSignature() );
                    }

                    JSONObject purchaseinfo = new JSONObject();
                    try {
                        // The callback receives {"purchases":[...]}, with one convertToJSON object
                        // per owned purchase.
                        purchaseinfo.put("purchases", arrPurchase);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    onListenRemainTransaction(purchaseinfo.toString());
                }

                Log.d(TAG, "onQueryInventoryFinished inventory " + purchases.toString());
                List<SkuDetails> lstSkuDetails = purchases.getAllSkuDetails();
                if( lstSkuDetails == null)
                {
                    Log.d(TAG, "onQueryInventoryFinished lstSkuDetails is null");
                }
                else{
                    Log.d(TAG, "onQueryInventoryFinished lstSkuDetails count :" + lstSkuDetails.size());
                    Log.d(TAG, "onQueryInventoryFinished lstSkuDetails count :" + lstSkuDetails.toString());
                }
                // An empty or missing details list keeps the old cache and skips
                // onListenSkuDetails.
                if( lstSkuDetails != null && lstSkuDetails.size() > 0) {
                    Log.d(TAG, "lstSkuDetails size=  " + lstSkuDetails.size() );
                    //make skudetaillist..
                    mListSkuDetails = lstSkuDetails;
                    JSONArray arrSku = new JSONArray();
                    for( int i = 0; i < lstSkuDetails.size(); i++ )
                    {
                        SkuDetails skuDetail = lstSkuDetails.get( i );
                        arrSku.put(convertToJSON(skuDetail));
                    }

                    //listener callback..
                    Log.d(TAG, "SKUDetail " + arrSku.toString() );
                    // The payload is a JSON array of objects built by convertToJSON(SkuDetails).
                    onListenSkuDetails( arrSku.toString() );
                }
            }
        }
    };

    IabHelper.OnQuerySkuDetailsFinishedListener mQuerySkuFinishedListener =
            new IabHelper.OnQuerySkuDetailsFinishedListener() {
          public void onQuerySkuDetailFinished(IabResult result,
                  Inventory inventory)
          {
               // Successful results are dropped, so getSkuDetail never updates mListSkuDetails.
               if( result.isSuccess() == false )
               {
                   onError(PurchaseErrorCode.ERROR_PURCHASE_QUERY_SKU_FAIL, Integer.toString(result.getResponse()), result.getMessage());
               }
          }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // Only the first entry with an equal payload is removed. With two pending purchases
            // sharing a payload, one stays in the list.
            if (result.isSuccess()) {
                // drop the consumed purchase from the pending list
                for( int i = 0; i < mListConsumeCheck.size(); i++ ){
                    String strPayload = mListConsumeCheck.get(i).getDeveloperPayload();
                    if( strPayload.equals(purchase.getDeveloperPayload()) ){
                        mListConsumeCheck.remove(i);
                        break;
                    }
                }

                // The caller gets back the developer payload, the same value it passed to
                // consumeItem.
                onListenConsumeFinished(purchase.getDeveloperPayload());
            }
            else {
                onError(PurchaseErrorCode.ERROR_PURCHASE_CONSUME_FAIL, Integer.toString(result.getResponse()), result.getMessage());
            }
        }
    };

    // Called when consuming several purchases is complete
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            Log.d(TAG, "multi Consumption finished. Purchase: " + purchases + ", result: " + results);
            // An empty results list leaves this true, so the list is cleared and completion is
            // reported.
            Boolean bSuccessAll = true;
            for( int i = 0; i < results.size(); i++ ){
                IabResult result = results.get(i);
                if( !result.isSuccess() ){
                    bSuccessAll = false;
                    // onError fires once per failed result, and the whole pending list is kept,
                    // including entries that were consumed successfully.
                    onError(PurchaseErrorCode.ERROR_PURCHASE_CONSUME_FAIL, Integer.toString(result.getResponse()), result.getMessage() );
                }
            }

            if(bSuccessAll){
                    mListConsumeCheck.clear();
                    onListenConsumeAllFinished();
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            // On failure the pending list is left as it was.
            if (result.isFailure()) {
                Log.d(TAG, "PurchaseModule::onIabPurchaseFinished  Error purchasing: " + result);
                onError(PurchaseErrorCode.ERROR_PURCHASE_PURCHASE_FAIL, Integer.toString(result.getResponse()), result.getMessage());
                return;
            }

            try {
               Log.d(TAG, "PurchaseModule::onIabPurchaseFinished : " + purchase);
               // Replacing rather than appending means that purchases left from an inventory query
               // can no longer be matched by consumeItem until checkRemainTransaction runs again.
               mListConsumeCheck.clear();
                mListConsumeCheck.add(new Purchase(purchase.getOriginalJson(), purchase.getSignature()));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject purchaseInfo = convertToJSON(purchase);
            // The JSON is built from the original purchase object, not the stored copy.
            onListenPurchaseFinished( purchaseInfo.toString() );
        }
    };

    void saveSkuDetails(List<SkuDetails> lstSkuDetails) {
    }

    /**
     * A linear search returns the first cached entry whose SKU matches, or null when none is
     * cached.
     */
    SkuDetails getSkuDetails(String sku)
    {
        for( int i= 0; i < mListSkuDetails.size(); i++ ){
            if( mListSkuDetails.get(i).getSku().equals(sku) ){
                return mListSkuDetails.get(i);
            }
        }
        return null;
    }


    protected JSONObject convertToJSON(Purchase ip)
    {
        // If put throws, the JSONException is logged and the partly filled object is still
        // returned.
        JSONObject purchaseinfo = new JSONObject();

        try {
            purchaseinfo.put("transactionId", ip.getDeveloperPayload());
            purchaseinfo.put("signature", ip.getSignature());
            purchaseinfo.put("receiptData", ip.getOriginalJson());
            purchaseinfo.put("marketTID", getStoreID());
            purchaseinfo.put("itemId", ip.getSku());
            // skudetails is stored as a JSON string rather than a nested object, and it is empty
            // when no details are cached for the SKU.
            String strSKuDetails = "";
            SkuDetails skuDetails = getSkuDetails(ip.getSku());
            if(skuDetails != null ){
                strSKuDetails = skuDetails.toJsonString();
            }
            purchaseinfo.put("skudetails", strSKuDetails);
        } catch (JSONException e) {
            Log.d(TAG, "JSONException " + e.getMessage() );
            e.printStackTrace();
        }
        return purchaseinfo;
    }

    /**
     * amount holds the price in micros, where one currency unit is 1,000,000 micros, so a price of
     * 0.99 gives 990000.
     */
    protected JSONObject convertToJSON(SkuDetails skuDetails)
    {
        JSONObject purchaseinfo = new JSONObject();
        try {
            purchaseinfo.put("sku", skuDetails.getSku());
            purchaseinfo.put("price", skuDetails.getPrice());
            purchaseinfo.put("currency", skuDetails.getPriceCurrencyCode());
            purchaseinfo.put("amount", skuDetails.getPriceAmountMicros());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return purchaseinfo;
    }

    /**
     * Returns an empty string when the SKU has no cached details, for example before any query has
     * succeeded.
     */
    public String getSKU_PriceString(String strSku)
    {
        for( int i= 0; i < mListSkuDetails.size(); i++ ){
            if( mListSkuDetails.get(i).getSku().equals(strSku) ){
                return mListSkuDetails.get(i).getPrice();
            }
        }
        return "";
    }

    /**
     * Looks up the cache the same way as getSKU_PriceString, returning an empty string when
     * nothing matches.
     */
    public String getSKU_CurrencyCode(String strSku)
    {
        for( int i= 0; i < mListSkuDetails.size(); i++ ){
            if( mListSkuDetails.get(i).getSku().equals(strSku) ){
                return mListSkuDetails.get(i).getPriceCurrencyCode();
            }
        }
        return "";
    }

    /**
     * Returns the micros value as a string, or an empty string when the SKU is not cached.
     */
    public String getSKU_AmountMicros(String strSku)
    {
        for( int i= 0; i < mListSkuDetails.size(); i++ ){
            if( mListSkuDetails.get(i).getSku().equals(strSku) ){
                return mListSkuDetails.get(i).getPriceAmountMicros();
            }
        }
        return "";
    }
}
