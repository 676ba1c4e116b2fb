/*
 * AsyncTask that runs PlatformAuth.checkGetAuthToken off the main thread and reports any exception
 * it throws to Unity as a failed connection.
 */
package net.selroria.xapi.unity;

import android.content.Context;
import android.os.AsyncTask;

class registerBackground extends AsyncTask<String, Void, Void> {
    Context context;
    
    registerBackground(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        
        try {
            PlatformAuth.checkGetAuthToken();
        } catch (Exception ex) {
            ex.printStackTrace();
            PlatformAuth.notfyConnectFailed();
        }
        return null;
    }
}
