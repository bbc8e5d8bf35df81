/*
 * Checks the IsoMon article (artIndex 2) with native graphics so its chart can be rendered and
 * saved. setUp stores a Bluetooth channel of 10, sets C70 to 1, selects antenna C in 804 and then
 * opens the article. tearDown destroys it and waits for the adapter to go quiet. The main test
 * follows one capture from start to stop and checks the exact order of the commands in the
 * adapter's log.
 */
package com.welvano.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.ViewGroup;

import com.welvano.R;
import com.welvano.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IsoMonFragmentTest {
	private ActivityController<ArticleActivity> mController;

	@Before
	public void setUp() {
		TestSupport.reset();
		TestSupport.startMpMode();
		TestSupport.prefs().edit().putInt("im_bt_channel", 10).commit();
		TestSupport.adapter("write_reg dw,C70,1");
		TestSupport.adapter("write_reg dw,804,20"); // antenna C
		mController = TestSupport.openArticle(2);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		mController.pause().stop().destroy();
		TestSupport.waitForQuietAdapter();
	}

	@Test
	public void toggleRunsBluetoothSequencePollsAndSavesChartAsPng() throws Exception {
		ArticleActivity activity = mController.get();
		assertEquals("IsoMon", activity.getTitle().toString());
		assertEquals(0, TestSupport.register("C70"));
		// Opening clears C70 and turns the 0x20 in 804 into antenna index 2.
		assertEquals(2, TestSupport.prefs().getInt("psd_ant", -1));

		activity.findViewById(R.id.tb_psd_fig_onoff).performClick();
		TestSupport.waitFor("a poll", () -> TestSupport.commandLog().contains("mp_psd pts=128,start=64,stop=192"));
		String log = TestSupport.commandLog();
		// Each expected block joins consecutive log lines with newlines, so both the commands and
		// their order are checked.
		assertTrue(log.contains("wlan0 write 2,948,0000\nwlan0 mp_setbt dlfw\n"));
		assertTrue(log.contains("wlan0 mp_setbt setgen,00003f0000000a000000\n"));
		assertTrue(log.contains("wlan0 mp_setbt trxparam,0a00000000010108e81fffff0300ff338b9e00000007\n"
			+ "wlan0 mp_setbt testctrl,03\nwlan0 mp_setbt getgen,01\n"
			+ "wlan0 mp_bandwidth 40M=0,shortGI=0\nwlan0 mp_channel 1\n"));

		activity.findViewById(R.id.tb_psd_fig_onoff).performClick();
		// The latest dialog stays up while the stop commands run. After it closes, 1.5 s more pass
		// so that any poll still due would show in the log.
		TestSupport.waitFor("the stop commands", () -> !ShadowDialog.getLatestDialog().isShowing());
		long quiet = System.currentTimeMillis() + 1500;
		TestSupport.waitFor("polls that would follow", () -> System.currentTimeMillis() > quiet);
		String stopped = TestSupport.commandLog();
		assertTrue(stopped.contains("wlan0 mp_setbt testctrl,00\n"));
		// endsWith proves nothing was sent after the final getgen.
		assertTrue(stopped.endsWith("wlan0 mp_setbt getgen,01\n"));

		activity.findViewById(R.id.btn_save).performClick();
		ViewGroup chart = activity.findViewById(R.id.chart);
		// Save writes psd_1.png at the pixel size of the chart's first child.
		byte[] file = Files.readAllBytes(new File(activity.getFilesDir(), "psd_1.png").toPath());
		Bitmap png = BitmapFactory.decodeByteArray(file, 0, file.length);
		assertEquals(chart.getChildAt(0).getWidth(), png.getWidth());
		assertEquals(chart.getChildAt(0).getHeight(), png.getHeight());
	}

	@Test
	public void settingsButtonOpensSettingsForIsoMon() {
		ArticleActivity activity = mController.get();
		activity.findViewById(R.id.btn_psd_settings).performClick();
		// The type extra names the article that opened the settings.
		assertEquals("IsoMon", shadowOf(activity).getNextStartedActivity().getStringExtra("type"));
	}
}
