/*
 * Application subclass holding two process-wide static references: the application instance, set
 * in onCreate and cleared in onTerminate, and the foreground activity that BaseActivity sets and
 * clears. Both are volatile so a write on one thread is visible to reads on others. At startup it
 * also logs the package name and the signing certificate digests.
 */
package net.selroria.casinostar.ageauth;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GlobalApplication extends Application {

	public static final String MY_TAG = "CASINOSTAR";
	
    private static volatile GlobalApplication instance = null;
    /**
     * Holds at most one activity; it is null between one BaseActivity pausing and the next one
     * resuming.
     */
    private static volatile Activity currentActivity = null;

    public static Activity getCurrentActivity(){
		Log.d(MY_TAG, "GlobalApplication::getCurrentActivity : " + ( currentActivity != null ? currentActivity.getClass().getSimpleName() : "" ));
        return currentActivity;
    }
    public static void setCurrentActivity(Activity currentActivity){
    	Log.d(MY_TAG, "GlobalApplication::setCurrentActivity : " + ( currentActivity != null ? currentActivity.getClass().getSimpleName() : "" ));
        GlobalApplication.currentActivity = currentActivity;
    }
    
    public static GlobalApplication getGlobalApplicationContext() {
        // Throws instead of returning null when called before onCreate has run or after
        // onTerminate has cleared the instance.
        if(instance == null)
            throw new IllegalStateException("this application does not inherit com.kakao.GlobalApplication");
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
		Log.d(MY_TAG, "GlobalApplication:onCreate");
        getHash();

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        instance = null;
    }
    
    // Logs the Base64-encoded SHA hash of each signing certificate.
    private void getHash() {
        try {
                // GET_SIGNATURES fills info.signatures for the loop below; a failed lookup or a
                // missing digest algorithm is caught and ignored, so onCreate still completes.
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                Log.e(MY_TAG, "package name : " + getPackageName());
                for (Signature signature : info.signatures) {
                        // A fresh digest per signature, so each logged hash covers exactly one
                        // certificate.
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(signature.toByteArray());
                        Log.e(MY_TAG, "My key Hash : " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
                }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
    }
}
