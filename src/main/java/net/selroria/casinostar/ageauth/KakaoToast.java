/*
 * Builds an Android toast with the given text and duration, shows it at once and returns the shown
 * Toast.
 */
package net.selroria.casinostar.ageauth;

import android.content.Context;
import android.widget.Toast;

public class KakaoToast {
    public static Toast makeToast(Context context, String body, int duration) {
        Toast toast = Toast.makeText(context, body, duration);
        toast.show();
        return toast;
    }
}
