/*
 * Hosts the Unity player and connects it to the purchase module, platform login and
 * push-notification intents through the Xapi bridge. onCreate builds a PurchaseModule whose
 * callbacks each log and forward their result to the matching Xapi method, initialises it, hands
 * it to Xapi and passes on the launch intent. onNewIntent passes on later intents, such as
 * notification taps. Lifecycle callbacks keep a static visibility flag and register this instance
 * with GlobalApplication while it is resumed, then clear that on pause or destroy.
 * onActivityResult offers each result to PlatformAuth, then to the billing helper, then to the
 * base class.
 */
package net.selroria.casinostar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import net.selroria.casinostar.ageauth.GlobalApplication;
import net.selroria.xapi.unity.PlatformAuth;
import net.selroria.xapi.unity.Xapi;

public class MainActivity extends UnityPlayerActivity {
	public final static String MY_TAG1 = "CASINOSTAR";	
	public static String mdn = ""; 
	protected static Activity self = null;
	private PurchaseModule oPurchaseModule			= null;
	/**
	 * This is true from onStart or onResume until onPause, so it reads false while the activity is
	 * paused even if still partly visible.
	 */
	private static boolean isActivityVisible = false;
	
	public static boolean getIsActivityVisible() {
	    return isActivityVisible;
	}
	@Override
    protected void onStart() {
        super.onStart();
        isActivityVisible = true;
    }
	@Override
    protected void onResume() {
        super.onResume();
        Log.d(MY_TAG1, "MainActivity::onResume");
        GlobalApplication.setCurrentActivity(this);
        
        self = this;
        isActivityVisible = true;
    }
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replacing the stored intent makes getIntent return this newest intent rather than the
		// one that launched the activity.
		setIntent(intent);
		Xapi.onNewIntent(getIntent());
	}
	@Override
    protected void onPause() {
        clearReferences();
        super.onPause();
        
        isActivityVisible = false;
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    private void clearReferences(){
        Activity currActivity = GlobalApplication.getCurrentActivity();
        // The registration is cleared only if it still points at this instance, so a newer
        // activity that registered itself stays in place.
        if (currActivity != null && currActivity.equals(this)){
        	GlobalApplication.setCurrentActivity(null);
        }
    }
    
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState); 
		
		Log.d(MY_TAG1, "MainActivity::onCreate");
		
		oPurchaseModule = new PurchaseModule() {	
			@Override
			protected void onListenPurchaseInitOK() {
				Log.d(MY_TAG1, "MainActivity::onCreate - onListenPurchaseInitOK");
				Xapi.onPurchaseInitOK();
				
				// Once billing is ready, this asks for unfinished purchases; the result comes back
				// through onListenRemainTransaction.
				checkRemainTransaction(true);
			}
			@Override
			protected void onListenSkuDetails(String strSkuDetails) {
				Log.d(MY_TAG1, "MainActivity::onCreate - onListenSkuDetails");
				Xapi.onNMSkuDetails(strSkuDetails);
			}			
			@Override
			protected void onListenRemainTransaction(String strPurchases) {
				Log.d(MY_TAG1, "MainActivity::onCreate - onListenRemainTransaction");
				Xapi.onNMRemainTransactions(strPurchases);
			}
			@Override
			protected void onListenPurchaseFinished(String strPurchase) {
				Log.d(MY_TAG1, "MainActivity::onCreate - onListenPurchaseFinished");
				Xapi.onNMPurchase(strPurchase);
			}
			@Override
			protected void onListenConsumeFinished(String strTransactionID) {
				Log.d(MY_TAG1, "MainActivity::onCreate - onListenConsumeFinished");
				Xapi.onNMConsumeSuccess(strTransactionID);
			}		
			@Override
			protected void onError(int nPurchaseErrorCode, String strResposeCode, String strErrorMsg) {
				Log.d(MY_TAG1, "MainActivity::onCreate - onError");
		        Xapi.onNMPurchaseError(nPurchaseErrorCode, strResposeCode, strErrorMsg);
			}
		};
		
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
				
		oPurchaseModule.init(this, base64EncodedPublicKey, false);
		
		Xapi.init(this, oPurchaseModule);
		// The launch intent is forwarded too, so a notification tap that cold-starts the app
		// reaches Xapi the same way onNewIntent does.
		Xapi.onNewIntent(getIntent());	
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {			
    	if (PlatformAuth.handleActivityResult(requestCode, resultCode, data)) {
    		return;
    	}
    	if( oPurchaseModule == null || oPurchaseModule.mHelper == null){
    		super.onActivityResult(requestCode, resultCode, data);
    		Log.d(MY_TAG1, "MainActivity::onActivityResult oPurchaseModule :" + oPurchaseModule + " oPurchaseModule.mHelper : "+ oPurchaseModule.mHelper);
    		return;
    	}
    	
    	Log.d(MY_TAG1, "onActivityResult requestCode :" + requestCode + " resultCode: " + resultCode + " data: " + data);
        
		// The helper returns false for request codes it did not start, and those results go to the
		// base class.
		if (!oPurchaseModule.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
        }
	}
    
}
