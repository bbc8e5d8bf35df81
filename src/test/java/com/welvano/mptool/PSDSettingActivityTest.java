/*
 * Checks the PSD settings screen: its spinners open at the positions stored in mp_settings, and on
 * pause the positions are saved back and written into the adapter's registers. setUp stores a full
 * set of positions and starts MP mode. The numbers fix the register layout: pts in bits 14-15, avg
 * in 12-13 and iqpath in 10-11, of 808 normally and of 910 on AC chips.
 */
package com.welvano.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Spinner;

import com.welvano.R;
import com.welvano.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PSDSettingActivityTest {
	@Before
	public void setUp() {
		TestSupport.reset();
		TestSupport.startMpMode();
		TestSupport.prefs().edit().putInt("psd_ant", 1).putInt("psd_channel", 2).putInt("im_bt_channel", 5)
			.putInt("psd_bandwidth", 1).putInt("psd_pts", 3).putInt("psd_avg", 2).putInt("psd_iqpath", 1)
			.putInt("psd_corner", 0).commit();
	}

	private static ActivityController<PSDSettingActivity> open(String type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PSDSettingActivity.class);
		return Robolectric.buildActivity(PSDSettingActivity.class, intent.putExtra("type", type)).setup();
	}

	private static Spinner spinner(PSDSettingActivity activity, int id) {
		return (Spinner) activity.findViewById(id);
	}

	@Test
	public void positionsAreRestoredAndSavedWithTheRegistersOnPause() {
		ActivityController<PSDSettingActivity> controller = open("IsoMon");
		PSDSettingActivity activity = controller.get();
		assertEquals("PSD Settings", activity.getTitle().toString());
		assertEquals(1, spinner(activity, R.id.sp_psd_setting_ant).getSelectedItemPosition());
		// psd_channel 2 is the third entry, channel 3 at 2407 + 5 * 3 = 2422 MHz. psd_bandwidth 1
		// is 40MHz, and psd_pts 3 is 1024.
		assertEquals("3 - 2422MHz", spinner(activity, R.id.sp_psd_setting_channel).getSelectedItem());
		assertEquals("5", spinner(activity, R.id.sp_bt_channel).getSelectedItem());
		assertTrue(spinner(activity, R.id.sp_bt_channel).isEnabled());
		assertEquals("40MHz", spinner(activity, R.id.sp_psd_setting_bw).getSelectedItem());
		assertEquals("1024", spinner(activity, R.id.sp_psd_setting_pts).getSelectedItem());
		assertEquals(2, spinner(activity, R.id.sp_psd_setting_avg).getSelectedItemPosition());
		assertEquals(1, spinner(activity, R.id.sp_psd_setting_iqpath).getSelectedItemPosition());

		// Every bit is set first, so only the fields that the pause writes change.
		TestSupport.adapter("write_reg dw,808,ffffffff");
		TestSupport.adapter("write_rf 1,00,1");
		spinner(activity, R.id.sp_psd_setting_pts).setSelection(1);
		spinner(activity, R.id.sp_psd_setting_avg).setSelection(3);
		spinner(activity, R.id.sp_psd_setting_iqpath).setSelection(2);
		spinner(activity, R.id.sp_psd_setting_corner).setSelection(1);
		spinner(activity, R.id.sp_bt_channel).setSelection(7);
		controller.pause();

		SharedPreferences prefs = TestSupport.prefs();
		assertEquals(1, prefs.getInt("psd_pts", -1));
		assertEquals(3, prefs.getInt("psd_avg", -1));
		assertEquals(2, prefs.getInt("psd_iqpath", -1));
		assertEquals(1, prefs.getInt("psd_corner", -1));
		assertEquals(7, prefs.getInt("im_bt_channel", -1));
		// pts 1, avg 3 and iqpath 2 give 01, 11 and 10 in bits 15..10. That clears just bits 15
		// and 10, giving 0xFFFF7BFF.
		assertEquals(0xFFFF7BFFL, TestSupport.register("808"));
		// Corner 1 adds 0x2000 to RF register 0 of path 1, the stored antenna index, next to the 1
		// written before: bytes 0 32 1.
		assertEquals("read_rf: 0 32 1", TestSupport.adapter("read_rf 1,00").trim());
	}

	@Test
	public void psdTypeLocksBluetoothChannelAndAcChipsUse910() {
		ArticleActivity.mSupportAC = true;
		ActivityController<PSDSettingActivity> controller = open("PSD");
		// With the PSD type, the Bluetooth channel spinner is disabled.
		assertFalse(spinner(controller.get(), R.id.sp_bt_channel).isEnabled());
		controller.pause();
		// With AC support, the stored pts 3, avg 2 and iqpath 1 go to 910, and 808 is left at 0.
		assertEquals((3 << 14) | (2 << 12) | (1 << 10), TestSupport.register("910"));
		assertEquals(0, TestSupport.register("808"));
	}
}
