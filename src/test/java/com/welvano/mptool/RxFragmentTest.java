/*
 * Robolectric tests of RxFragment, the reception page that opens as article 0 once MP mode is on.
 * Each test reads the adapter's command log to check the commands a button sends, and their order.
 * The tests cover starting and stopping reception, the polled counters, counter reset, the hidden
 * counters that the seventh title click reveals, refused starts, the RF path toggle, and hex
 * register reads and writes. Every test must call open(), because tearDown destroys the controller
 * that open() sets. tearDown then waits for the adapter to go quiet, so that late polling does not
 * reach the next test's log.
 */
package com.welvano.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvano.R;
import com.welvano.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RxFragmentTest {
	/**
	 * The eight counters, in the order of the comma-separated query fields: field 5 goes to
	 * tv_rx_phy_fa_txt and field 8 to tv_rx_mac_drop_txt.
	 */
	private static final int[] COUNTERS = {R.id.tv_rx_ok_txt, R.id.tv_rx_crc_txt, R.id.tv_rx_phy_ok_txt,
		R.id.tv_rx_phy_crc_txt, R.id.tv_rx_phy_fa_txt, R.id.tv_rx_mac_ok_txt, R.id.tv_rx_mac_crc_txt,
		R.id.tv_rx_mac_drop_txt};
	private ActivityController<ArticleActivity> mController;
	private Activity mActivity;

	@Before
	public void setUp() {
		TestSupport.reset();
		// Because MP mode is on first, every log begins "wlan0 mp_start\n", as the refusal tests
		// assert.
		TestSupport.startMpMode();
	}

	@After
	public void tearDown() {
		// stops the counter polling, which ends after its current pass
		mController.pause().stop().destroy();
		// This wait keeps polling commands from a pass still in flight out of the next test's log.
		TestSupport.waitForQuietAdapter();
	}

	/** The adapter's command log without the counter polling's queries. */
	private static String commands() {
		// The number of polling queries depends on timing, so they are removed before an exact
		// comparison. For example, "wlan0 mp_start\nwlan0 mp_query\nwlan0 mp_channel 1\n" becomes
		// "wlan0 mp_start\nwlan0 mp_channel 1\n".
		return TestSupport.commandLog().replaceAll("wlan0 (mp_query|mp_arx phy|mp_arx mac)\n", "");
	}

	private void open() {
		mController = TestSupport.openArticle(0);
		mActivity = mController.get();
		// Running the looper here lets the fragment's posted work finish before its views are
		// used.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends View> T view(int id) {
		return mActivity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void waitForProgress() {
		// Commands run while a progress dialog is shown; when it closes, they have been sent.
		TestSupport.waitFor("the commands to run", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void receptionSendsItsCommandsPollsCountersAndStops() {
		open();
		assertEquals("Rx", mActivity.getTitle().toString());
		((CheckBox) view(R.id.cb_rx_ant_a)).setChecked(true);
		((CheckBox) view(R.id.cb_rx_ant_b)).setChecked(true);
		// With both antenna boxes checked, the start sends "mp_ant_rx ab".
		view(R.id.tb_rx_start_stop).performClick();
		waitForProgress();
		// The full start sequence: the antenna, bandwidth and channel are set and the stats are
		// reset before "mp_arx start".
		assertEquals("wlan0 mp_start\nwlan0 mp_ant_rx ab\nwlan0 mp_bandwidth 40M=0,shortGI=0\n"
			+ "wlan0 mp_channel 1\nwlan0 mp_reset_stats\nwlan0 mp_arx start\n", commands());
		// The antenna choice is locked while reception runs; the stop unlocks it again.
		assertFalse(view(R.id.cb_rx_ant_a).isEnabled());

		// The test waits until polling has filled in a nonzero PHY count before it checks that
		// every counter is numeric.
		TestSupport.waitFor("the counters", () -> Integer.parseInt(text(R.id.tv_rx_phy_ok_txt)) > 0);
		for (int id : COUNTERS)
			assertTrue(text(id).matches("\\d+"));
		assertTrue(Integer.parseInt(text(R.id.tv_rx_ok_txt)) > 0);
		assertTrue(Integer.parseInt(text(R.id.tv_rx_mac_ok_txt)) > 0);

		view(R.id.tb_rx_start_stop).performClick();
		waitForProgress();
		assertTrue(commands().endsWith("wlan0 mp_arx stop\n"));
		assertTrue(view(R.id.cb_rx_ant_a).isEnabled());

		// Reset zeroes all eight views and sends mp_reset_stats after the earlier stop.
		view(R.id.btn_rx_cnt_reset).performClick();
		for (int id : COUNTERS)
			assertEquals("0", text(id));
		assertTrue(commands().endsWith("wlan0 mp_arx stop\nwlan0 mp_reset_stats\n"));
	}

	@Test
	public void countersWithBlankLastFieldsShowThemBlank() {
		open();
		RxFragment rx = (RxFragment) ((ArticleActivity) mActivity).getSupportFragmentManager()
			.findFragmentById(android.R.id.content);
		// The handler is called directly on the main thread, so a crafted result is shown without
		// the polling thread.
		Message msg = rx.mHandler.obtainMessage();
		msg.getData().putString("mp_query_result", "120,3,118,2,5,,,"); // as CounterThread sends blank values
		// Fields map by position: "5" is the fifth field and goes to phy_fa, while the empty
		// eighth field leaves mac_drop blank.
		rx.mHandler.handleMessage(msg);
		assertEquals("5", text(R.id.tv_rx_phy_fa_txt));
		assertEquals("", text(R.id.tv_rx_mac_drop_txt));
	}

	@Test
	public void seventhClickOnTitleShowsAllCounters() {
		open();
		// Six title clicks still leave the extra counters hidden.
		for (int i = 0; i < 6; i++)
			view(R.id.tv_rx_title).performClick();
		assertEquals(View.GONE, view(R.id.tv_rx_mac_drop_txt).getVisibility());
		// The seventh click reveals every counter and the polling toggle, which shows as checked.
		view(R.id.tv_rx_title).performClick();
		assertEquals(View.VISIBLE, view(R.id.tv_rx_ok).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.tv_rx_mac_drop_txt).getVisibility());
		ToggleButton polling = view(R.id.tb_rx_polling);
		assertEquals(View.VISIBLE, polling.getVisibility());
		assertTrue(polling.isChecked());
	}

	@Test
	public void startIsRefusedWithoutAntennaInterfaceOrWifi() {
		open();
		ToggleButton start = view(R.id.tb_rx_start_stop);
		// With no antenna checked, the start is refused with a dialog and the button stays
		// unchecked.
		start.performClick();
		assertFalse(start.isChecked());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rx_ant_not_found), dialogMessage());

		((CheckBox) view(R.id.cb_rx_ant_a)).setChecked(true);
		// With an antenna checked but Wi-Fi marked off, the refusal comes as a toast, read after
		// the looper runs.
		ArticleActivity.mWifiEnabled = false;
		start.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(start.isChecked());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wifi_enable_failed),
			ShadowToast.getTextOfLatestToast());

		// An empty interface name gives the no_wifi_interface toast.
		TestSupport.prefs().edit().putString("ifname", "").commit();
		start.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(start.isChecked());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_wifi_interface),
			ShadowToast.getTextOfLatestToast());
		// None of the three refused starts sent any command.
		assertEquals("wlan0 mp_start\n", TestSupport.commandLog());
	}

	@Test
	public void rfPathToggleSetsTheMainPath() {
		open();
		// The toggle sends path 0 on its first click, with a toast, and path 1 on its second.
		view(R.id.tb_set_rf_rx_path).performClick();
		assertTrue(TestSupport.commandLog().endsWith("wlan0 mp_setrfpath 0\n"));
		assertEquals("set RF MAIN PATH 0", ShadowToast.getTextOfLatestToast());
		view(R.id.tb_set_rf_rx_path).performClick();
		assertTrue(TestSupport.commandLog().endsWith("wlan0 mp_setrfpath 1\n"));
	}

	@Test
	public void registerWriteThenReadShowsTheValueInHex() {
		ArticleActivity.mRfType = 1;
		open();
		EditText offset = view(R.id.tv_rx_regoffset_txt);
		EditText value = view(R.id.tv_rx_reg_txt);
		((Spinner) view(R.id.tv_rx_regwidth_sp)).setSelection(2); // dw
		// The "0x" prefix is removed: offset 0x808 at width dw is sent as "write_reg
		// dw,808,1234abcd".
		offset.setText("0x808");
		value.setText("1234abcd");
		view(R.id.tv_write_rx_bt).performClick();
		waitForProgress();
		assertTrue(TestSupport.commandLog().endsWith("wlan0 write_reg dw,808,1234abcd\n"));
		value.setText("");
		view(R.id.tv_read_rx_bt).performClick();
		waitForProgress();
		// The read shows the value in uppercase, and the result line splits it into bytes: 12 34
		// AB CD.
		assertEquals("1234ABCD", value.getText().toString());
		assertEquals("read_reg: 12 34 AB CD", text(R.id.tv_rx_result));

		((Spinner) view(R.id.tv_rx_rfbb_sp)).setSelection(0); // RF
		((Spinner) view(R.id.tv_rx_rfpath_sp)).setSelection(1); // B
		// With RF selected and path B, the write is sent as "write_rf 1,18,fc00a".
		offset.setText("18");
		value.setText("fc00a");
		view(R.id.tv_write_rx_bt).performClick();
		waitForProgress();
		value.setText("");
		view(R.id.tv_read_rx_bt).performClick();
		waitForProgress();
		assertTrue(TestSupport.commandLog().endsWith("wlan0 write_rf 1,18,fc00a\nwlan0 read_rf 1,18\n"));
		// The five-digit value fc00a is read back padded to six digits, as 0FC00A.
		assertEquals("0FC00A", value.getText().toString());
	}

	@Test
	public void registerCommandsNeedHexOffsetAndValue() {
		open();
		EditText offset = view(R.id.tv_rx_regoffset_txt);
		// "80g" is not hex, so the offset is refused with a dialog before any command is sent.
		offset.setText("80g");
		view(R.id.tv_read_rx_bt).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.regrw_offset_invalid_hex), dialogMessage());

		offset.setText("808");
		view(R.id.tv_write_rx_bt).performClick();
		// A write with an empty value is refused with regrw_value_not_found.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.regrw_value_not_found), dialogMessage());
		// Neither refused request reached the adapter.
		assertEquals("wlan0 mp_start\n", TestSupport.commandLog());
	}
}
