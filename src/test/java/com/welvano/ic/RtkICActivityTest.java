/*
 * Drives the chip screen through its widgets under Robolectric. It checks what the screen shows,
 * what it stores in the mp_settings preferences on pause, and which ArticleActivity statics it
 * sets. Each test starts from TestSupport.reset, so the statics hold their defaults. A spinner
 * selection only reaches its listener after the main looper is idled, which is why start and pick
 * both idle it.
 */
package com.welvano.ic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvano.R;
import com.welvano.TestSupport;
import com.welvano.main.RtkMainActivity;
import com.welvano.mptool.ArticleActivity;
import com.welvano.mptool.RtkMpToolActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RtkICActivityTest {
	@Before
	public void setUp() {
		TestSupport.reset();
	}

	private static ActivityController<RtkICActivity> start() {
		ActivityController<RtkICActivity> controller = Robolectric.buildActivity(RtkICActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/**
	 * chip is a position in the seven-entry chip spinner. The listener that fills the other
	 * widgets runs on the looper.
	 */
	private static void pick(RtkICActivity activity, int chip) {
		((Spinner) activity.findViewById(R.id.sp_ic_ic)).setSelection(chip);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String selected(RtkICActivity activity, int spinner) {
		return ((Spinner) activity.findViewById(spinner)).getSelectedItem().toString();
	}

	@Test
	public void pickedChipIsShownAndSavedOnPause() {
		ActivityController<RtkICActivity> controller = start();
		RtkICActivity activity = controller.get();
		assertEquals("Version: 1.0", ((TextView) activity.findViewById(R.id.tv_ver_info)).getText().toString());
		assertEquals(7, ((Spinner) activity.findViewById(R.id.sp_ic_ic)).getCount());

		pick(activity, 5); // 8814_AC_3x3_4x4
		assertTrue(((CheckBox) activity.findViewById(R.id.cb_ic_5g)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.cb_ic_ac)).isChecked());
		assertEquals("80MHz", selected(activity, R.id.sp_ic_bw));
		assertEquals("4T4R", selected(activity, R.id.sp_ic_ant));
		controller.pause();

		SharedPreferences prefs = TestSupport.prefs();
		assertEquals("8814_AC_3x3_4x4", prefs.getString("ic_ic", ""));
		assertTrue(prefs.getBoolean("ic_5g", false));
		assertTrue(prefs.getBoolean("ic_ac", false));
		// These are the codes ArticleActivity documents: 80MHz is bandwidth code 2 and 4T4R is
		// antenna code 3.
		assertEquals(2, prefs.getInt("ic_bw", -1));
		assertEquals(3, prefs.getInt("ic_ant", -1));
		assertFalse(prefs.getBoolean("ic_bt", true));
		assertEquals("8814_AC_3x3_4x4", ArticleActivity.mICName);
		// Three spatial streams, the new PSD kind and four PSD antennas come with the chip, not
		// from any widget.
		assertEquals(3, ArticleActivity.mSpatialStream);
		assertEquals(2, ArticleActivity.mBandwidth);
		assertEquals(3, ArticleActivity.mRfType);
		assertTrue(ArticleActivity.isSupportAC());
		assertTrue(ArticleActivity.isNewPSD());
		assertEquals(4, ArticleActivity.getpsd_antenna());
	}

	@Test
	public void firstPickAfterRestartRestoresSavedValuesAndChipPsdFlags() {
		ActivityController<RtkICActivity> first = start();
		pick(first.get(), 5); // 8814_AC_3x3_4x4
		((CheckBox) first.get().findViewById(R.id.cb_ic_bt)).setChecked(true);
		// A full teardown makes the second start read everything from the preferences. Before
		// that, the statics it will recompute are cleared and psd_ant is given a different value.
		first.pause().stop().destroy();
		ArticleActivity.mNewPSD = false;
		ArticleActivity.mpsd_antenna = 1;
		TestSupport.prefs().edit().putInt("psd_ant", 2).commit(); // the PSD settings' antenna index

		RtkICActivity activity = start().get();
		assertEquals("8814_AC_3x3_4x4", selected(activity, R.id.sp_ic_ic));
		assertTrue(((CheckBox) activity.findViewById(R.id.cb_ic_bt)).isChecked());
		assertTrue(ArticleActivity.isNewPSD());
		// The result is 4, not the stored psd_ant of 2. The PSD antenna count follows the chip,
		// and the psd_ant index does not feed it.
		assertEquals(4, ArticleActivity.getpsd_antenna());
	}

	@Test
	public void untickingFiveGigahertzForcesAcOffAnd40MHz() {
		RtkICActivity activity = start().get();
		// After the second pick of the same chip, its 80MHz bandwidth is expected; that is the
		// starting state for the untick.
		pick(activity, 4); // 8812A_AC_2x2
		pick(activity, 4);
		assertEquals("80MHz", selected(activity, R.id.sp_ic_bw));

		((CheckBox) activity.findViewById(R.id.cb_ic_5g)).performClick();
		CheckBox ac = (CheckBox) activity.findViewById(R.id.cb_ic_ac);
		assertFalse(ac.isChecked());
		assertFalse(ac.isEnabled());
		// Without 5 GHz, 40MHz is the only bandwidth offered, so the spinner holds just that one
		// entry.
		assertEquals("40MHz", selected(activity, R.id.sp_ic_bw));
		assertEquals(1, ((Spinner) activity.findViewById(R.id.sp_ic_bw)).getCount());
	}

	@Test
	public void mpToggleSetsManualWifiAndColour() {
		RtkICActivity activity = start().get();
		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.mp_init_toggleButton);
		toggle.performClick();
		assertTrue(ArticleActivity.MANUAL_ENABLE_WIFI);
		// The text colour tells the modes apart: blue while the manual Wi-Fi flag is set, black
		// after the second click clears it.
		assertEquals(Color.BLUE, toggle.getCurrentTextColor());
		toggle.performClick();
		assertFalse(ArticleActivity.MANUAL_ENABLE_WIFI);
		assertEquals(Color.BLACK, toggle.getCurrentTextColor());
	}

	@Test
	public void nextOpensMainScreenWhichOpensMpTool() {
		RtkICActivity activity = start().get();
		((Button) activity.findViewById(R.id.btn_ic_next)).performClick();
		assertEquals(RtkMainActivity.class.getName(),
			shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		RtkMainActivity main = Robolectric.buildActivity(RtkMainActivity.class).setup().get();
		// RtkMainActivity's content view is its single button, so clicking it opens the MP tool.
		shadowOf(main).getContentView().performClick();
		assertEquals(RtkMpToolActivity.class.getName(),
			shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
