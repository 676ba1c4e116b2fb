/*
 * Base activity that registers each resumed instance as the app-wide current activity in
 * GlobalApplication and in its own static field, and removes that registration when it pauses or
 * is destroyed.
 */
package net.selroria.casinostar.ageauth;

import android.app.Activity;
import android.util.Log;

public class BaseActivity extends Activity {

	public static final String MY_TAG = "CASINOSTAR";
	protected static Activity self;

    @Override
    protected void onResume() {
        super.onResume();
        GlobalApplication.setCurrentActivity(this);
        // self is set on resume but not cleared on pause or destroy, so it keeps pointing at the
        // last resumed activity.
        BaseActivity.self = this;
        Log.d(MY_TAG, "BaseActivity::onResume : " + toString());
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
        Log.d(MY_TAG, "BaseActivity::onPause");
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
        Log.d(MY_TAG, "BaseActivity::onDestroy");
    }

    private void clearReferences(){
        Activity currActivity = GlobalApplication.getCurrentActivity();
        // Clears only while this activity is still the registered one, so an older activity's late
        // onDestroy does not erase a newer activity that has already resumed.
        if (currActivity != null && currActivity.equals(this)) {
            GlobalApplication.setCurrentActivity(null);
        }
        Log.d(MY_TAG, "BaseActivity::clearReferences");
    }
}
