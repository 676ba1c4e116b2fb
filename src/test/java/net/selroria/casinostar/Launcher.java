package net.selroria.casinostar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android launches it, hosted by Robolectric; -Drobolectric.logging=stdout prints
 * the app's log (Unity's messages included). A notification's launch is given as -Dreqcode=N
 * -Dparam=TEXT. It asserts nothing, and its name keeps it out of the test run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (System.getProperty("reqcode") != null) {
			intent.putExtra("reqcode", Integer.getInteger("reqcode")).putExtra("param", System.getProperty("param"));
		}
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
