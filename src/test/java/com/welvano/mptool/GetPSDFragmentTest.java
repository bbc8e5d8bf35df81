/*
 * Checks the PSD article (artIndex 1) through the adapter's registers and its command log. setUp
 * stores the interface, starts MP mode and writes known register values that opening must read
 * back into the psd_* preferences. tearDown destroys any open activity, then waits for the adapter
 * to go quiet, so commands from a capture still running cannot land in the next test's log.
 */
package com.welvano.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;

import com.welvano.R;
import com.welvano.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetPSDFragmentTest {
	private ActivityController<ArticleActivity> mController;

	@Before
	public void setUp() {
		TestSupport.reset();
		TestSupport.startMpMode();
		// pts 128, avg 1, iqpath 2; rx gain 0x20; corner 1; 0x800 bit 24 set
		TestSupport.adapter("write_reg dw,808,1800");
		TestSupport.adapter("write_reg dw,C50,20");
		TestSupport.adapter("write_rf 0,00,2000");
		TestSupport.adapter("write_reg dw,800,1000000");
	}

	@After
	public void tearDown() {
		if (mController != null)
			mController.pause().stop().destroy();
		TestSupport.waitForQuietAdapter();
	}

	private ArticleActivity open() {
		mController = TestSupport.openArticle(1);
		shadowOf(Looper.getMainLooper()).idle();
		return mController.get();
	}

	private static int count(String text, String part) {
		return text.split(part, -1).length - 1;
	}

	@Test
	public void openingSetsPsdModeReadsSettingsAndClosingRestoresIt() {
		ArticleActivity activity = open();
		assertEquals("PSD", activity.getTitle().toString());
		SharedPreferences prefs = TestSupport.prefs();
		// In 808, 0x1800 has bits 11 and 12 set. With pts in bits 14-15, avg in 12-13 and iqpath
		// in 10-11, that is pts 0 (128 points), avg 1 and iqpath 2.
		assertEquals(0, prefs.getInt("psd_pts", -1));
		assertEquals(1, prefs.getInt("psd_avg", -1));
		assertEquals(2, prefs.getInt("psd_iqpath", -1));
		assertEquals(0x20, prefs.getInt("psd_rxgain", -1));
		assertEquals(1, prefs.getInt("psd_corner", -1));
		// Opening writes 0xF00000 to 88C and clears bit 24 of 800. Closing must put back 0 and bit
		// 24, which is checked after destroy.
		assertEquals(0xF00000, TestSupport.register("88C"));
		assertEquals(0, TestSupport.register("800"));

		((Spinner) activity.findViewById(R.id.sp_psd_rxgain)).setSelection(0x35);
		// The rx gain spinner position is the gain itself, so position 0x35 writes 0x35 into C50
		// once the looper runs the listener.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0x35, TestSupport.register("C50"));

		mController.pause().stop().destroy();
		mController = null;
		assertEquals(0, TestSupport.register("88C"));
		assertEquals(0x1000000, TestSupport.register("800"));
	}

	@Test
	public void captureSetsUpPollsPlotsAndSaves() throws Exception {
		ArticleActivity activity = open();
		activity.findViewById(R.id.tb_psd_fig_onoff).performClick();
		assertFalse(activity.findViewById(R.id.btn_psd_settings).isEnabled());
		// The poll asks for 128 points in the window 64..192. Waiting for two polls proves the
		// capture repeats. The setup commands must come in the asserted order, each on its own
		// line.
		TestSupport.waitFor("two polls", () -> count(TestSupport.commandLog(), "mp_psd pts=128,start=64,stop=192") >= 2);
		assertTrue(TestSupport.commandLog().contains(
			"wlan0 mp_bandwidth 40M=0,shortGI=0\nwlan0 mp_channel 1\nwlan0 mp_ant_rx a\n"));

		activity.findViewById(R.id.btn_save).performClick();
		assertEquals("PSD data is saved!", ShadowToast.getTextOfLatestToast());
		List<String> lines = Files.readAllLines(new File(activity.getFilesDir(), "psd.txt").toPath());
		assertEquals(129, lines.size()); // a blank line, then one a point
		assertTrue(lines.get(1).matches("-20\\.0000 MHz: \\d+\\.\\d{4} dB"));
		assertTrue(lines.get(128).startsWith("20.0000 MHz: "));
		// split(" ")[2] is the dB value, and the middle bin must be more than 10 dB above the
		// edge.
		double edge = Double.parseDouble(lines.get(1).split(" ")[2]);
		double centre = Double.parseDouble(lines.get(65).split(" ")[2]);
		assertTrue(centre > edge + 10);

		activity.findViewById(R.id.tb_psd_fig_onoff).performClick();
		assertTrue(activity.findViewById(R.id.btn_psd_settings).isEnabled());
	}

	@Test
	public void captureWithoutDataTellsTheUser() {
		ArticleActivity activity = open();
		TestSupport.adapter("mp_stop");
		activity.findViewById(R.id.tb_psd_fig_onoff).performClick();
		TestSupport.waitFor("the no-data message", () -> RuntimeEnvironment.getApplication()
			.getString(R.string.psd_no_data).equals(ShadowToast.getTextOfLatestToast()));
		// Exactly three mp_psd attempts are made before the message.
		assertEquals(3, count(TestSupport.commandLog(), "mp_psd"));
	}

	@Test
	public void antennaSelectGoesToTheRegisterOfThePsdKind() {
		ArticleActivity.mpsd_antenna = 2;
		open();
		// With two PSD antennas, index 1 is in range. The pause and resume make the fragment read
		// the index back.
		TestSupport.prefs().edit().putInt("psd_ant", 1).commit(); // as the settings screen saves it
		mController.pause().resume();
		mController.get().findViewById(R.id.tb_psd_fig_onoff).performClick();
		// The older PSD kind selects antenna B with 1 << 4 in 804. After mNewPSD is set, toggling
		// off and on again selects it with 1 << 16 in 910.
		assertEquals(1 << 4, TestSupport.register("804"));

		ArticleActivity.mNewPSD = true;
		mController.get().findViewById(R.id.tb_psd_fig_onoff).performClick();
		mController.get().findViewById(R.id.tb_psd_fig_onoff).performClick();
		assertEquals(1 << 16, TestSupport.register("910"));
	}

	@Test
	public void reopeningKeepsTheStoredAntenna() {
		TestSupport.prefs().edit().putInt("psd_ant", 1).commit(); // as the settings screen saves it
		open();
		// Opening must not overwrite the stored index, and index 1 goes out as antenna b.
		assertEquals(1, TestSupport.prefs().getInt("psd_ant", -1));
		assertTrue(TestSupport.commandLog().contains("wlan0 mp_ant_rx b\n"));
	}

	@Test
	public void settingsOpenFromButtonAndMenu() {
		ArticleActivity activity = open();
		activity.findViewById(R.id.btn_psd_settings).performClick();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(PSDSettingActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals("PSD", settings.getStringExtra("type"));

		assertTrue(shadowOf(activity).clickMenuItem(R.id.psd_setting_menuitem));
		assertEquals(PSDSettingActivity.class.getName(),
			shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rfPathToggleSetsAuxOrMainPath() {
		ArticleActivity activity = open();
		activity.findViewById(R.id.tb_psd_rfpath_mainaux).performClick();
		// The first click sends path 0 and confirms it with a toast. The log must end with that
		// command.
		assertTrue(TestSupport.commandLog().endsWith("wlan0 mp_setrfpath 0\n"));
		assertEquals("set RF AUX PATH 0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readRegisterOutputIsDecimalBytesMostSignificantFirst() {
		// Each value after the colon is a decimal byte, most significant first, so 18 52 3 0 is
		// 0x12 0x34 0x03 0x00. Three bytes work too. Unparsable or empty output gives 0.
		assertEquals(0x12340300L, GetPSDFragment.processReadRegCmd("read_reg: 18 52 3 0\n"));
		assertEquals(0x0FC00AL, GetPSDFragment.processReadRegCmd("read_rf: 15 192 10"));
		assertEquals(0, GetPSDFragment.processReadRegCmd("read_reg: x"));
		assertEquals(0, GetPSDFragment.processReadRegCmd(""));
	}
}
