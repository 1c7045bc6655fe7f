/*
 * Tests NookActivity and FortumoFnc under Robolectric with the Fortumo and Unity stubs. They cover
 * the launcher wiring, buy opening the purchase screen with its extras, the stub's unpaid
 * broadcast closing that screen, backing out, and receiver registration across pause and resume.
 * They also check the static relays, whose messages are read back from ShadowLog under "Unity".
 */
package com.dalleria.nookapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NookActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Has the same action as the stub PaymentActivity's status broadcast; used to look up
	 * registered receivers.
	 */
	private final Intent status = new Intent("com.fortumo.android.PAYMENT_STATUS_CHANGED");

	@Test
	public void launcherStartsNookActivityAsUnitysCurrentActivity() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(NookActivity.class.getName(), launch.getComponent().getClassName());
		NookActivity nook = Robolectric.buildActivity(NookActivity.class, launch).setup().get();
		assertSame(nook, UnityPlayer.currentActivity);
		assertEquals("Launched", ShadowLog.getLogsForTag("NookAndroidFnc").get(0).msg);
	}

	@Test
	public void buyOpensThePurchaseScreenWhichTheUnpaidAnswerCloses() throws Exception {
		NookActivity nook = Robolectric.buildActivity(NookActivity.class).setup().get();
		// buy runs on its own thread. The join and the idle let anything it posted to the main
		// thread start the screen before the check.
		Thread game = new Thread(() -> nook.buy("svc", "secret", "gem", "A gem", true));
		game.start();
		game.join();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(FortumoFnc.class.getName(), intent.getComponent().getClassName());
		assertEquals("svc secret gem A gem true", String.join(" ", intent.getStringExtra("ID"),
				intent.getStringExtra("SECRET"), intent.getStringExtra("product_id"),
				intent.getStringExtra("product_description"),
				String.valueOf(intent.getBooleanExtra("isConsumable", false))));

		// Only create is run, so the screen is still open until the idle delivers the posted "not
		// billed" broadcast for "gem", which closes it.
		FortumoFnc screen = Robolectric.buildActivity(FortumoFnc.class, intent).create().get();
		assertFalse(screen.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("gem", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("product_name"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backingOutClosesThePurchaseScreen() {
		FortumoFnc screen = Robolectric.buildActivity(FortumoFnc.class).create().get();
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void pauseAndResumeUnregisterAndRegisterTheReceiver() {
		// After setup one receiver is registered. Pause removes it, and resume adds exactly one
		// back, not a second.
		ActivityController<FortumoFnc> screen = Robolectric.buildActivity(FortumoFnc.class).setup();
		screen.pause();
		assertTrue(shadowOf(app).getReceiversForIntent(status).isEmpty());
		screen.resume();
		assertEquals(1, shadowOf(app).getReceiversForIntent(status).size());
	}

	@Test
	public void relaysSendTheirMessagesToNookManager() {
		NookActivity.logUnity("hi");
		NookActivity.purchaseFailed();
		NookActivity.purchaseSuccess("gem");
		// Every relay targets NookManager; purchaseFailed always sends the text "failed".
		assertEquals(Arrays.asList("NookManager.androidMsg(hi)", "NookManager.purchaseFailed(failed)",
				"NookManager.purchaseSuccess(gem)"), ShadowLog.getLogsForTag("Unity").stream()
				.map(l -> l.msg).collect(Collectors.toList()));
	}
}
