package net.selroria.casinostar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: reads what reached the game, and waits for the app's asynchronous work. */
final class Unity {
	/** The messages sent to GlobalScriptManager's method so far, oldest first. */
	static List<String> messages(String method) {
		String prefix = "GlobalScriptManager." + method + "(";
		List<String> found = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			if (item.msg.startsWith(prefix)) {
				found.add(item.msg.substring(prefix.length(), item.msg.length() - 1));
			}
		}
		return found;
	}

	/** Runs the main looper until done holds, for five seconds at most. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Waits for method's first message, and returns its latest. */
	static String await(String method) throws InterruptedException {
		idleUntil(() -> !messages(method).isEmpty());
		List<String> found = messages(method);
		return found.get(found.size() - 1);
	}
}
