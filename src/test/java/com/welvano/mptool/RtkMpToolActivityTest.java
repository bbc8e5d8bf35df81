/*
 * Robolectric tests of how RtkMpToolActivity starts up and how it lets the user open articles. The
 * first test runs on a host with no wlan interface. It expects "wlan0 mp_stop" to be sent first,
 * ArticleActivity.mWifiEnabled to be cleared, and a no_wifi_interface toast; headline clicks are
 * then refused until TestSupport.startMpMode() runs. The second test expects a rotation to keep
 * the same activity, and destroy to close the start's dialog while the start thread still
 * finishes.
 */
package com.welvano.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.ListView;

import com.welvano.R;
import com.welvano.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RtkMpToolActivityTest {
	@Before
	public void setUp() {
		TestSupport.reset();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void startWithoutInterfaceStopsOldMpModeAndGatesTheArticles() {
		TestSupport.prefs().edit().putString("ifname", "wlan0").commit();
		// Set to true first, so that the assertFalse below shows the start cleared it.
		ArticleActivity.mWifiEnabled = true;
		RtkMpToolActivity activity = Robolectric.buildActivity(RtkMpToolActivity.class).setup().get();

		// this machine has no wlan interface
		TestSupport.waitFor("the end of the start", () -> !ShadowDialog.getLatestDialog().isShowing());
		// Checked only after the progress dialog has closed, which marks the end of the start.
		assertEquals(text(R.string.no_wifi_interface), ShadowToast.getTextOfLatestToast());
		assertFalse(ArticleActivity.mWifiEnabled);
		// A prefix check, because more commands may follow mp_stop.
		assertTrue(TestSupport.commandLog().startsWith("wlan0 mp_stop\n"));

		ListView headlines = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(3, headlines.getCount());
		shadowOf(headlines).performItemClick(0);
		// The toast is posted, so the main looper must run before it can be read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(text(R.string.wifi_enable_failed), ShadowToast.getTextOfLatestToast());
		// A refused click starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		TestSupport.startMpMode();
		shadowOf(headlines).performItemClick(1);
		Intent article = shadowOf(activity).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		// The extra carries the clicked position: a click on item 1 gives artIndex 1.
		assertEquals(1, article.getIntExtra("artIndex", -1));
	}

	@Test
	public void rotationKeepsTheStartAndDestroyClosesItsDialog() {
		ArticleActivity.mWifiEnabled = true;
		ActivityController<RtkMpToolActivity> controller = Robolectric.buildActivity(RtkMpToolActivity.class).setup();
		RtkMpToolActivity activity = controller.get();
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		// The same instance shows the activity was not recreated, so the running start is kept.
		assertSame(activity, controller.get());

		// The activity is destroyed while the start may still be running; its dialog must close
		// anyway.
		controller.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// the start thread still ends as before
		TestSupport.waitFor("the end of the start", () -> !ArticleActivity.mWifiEnabled);
	}
}
