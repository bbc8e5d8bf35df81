/*
 * Runs a receive test screen: it turns the chosen antennas, bandwidth, channel and register fields
 * into driver command strings, runs them through RtwprivCmdParser.runCmd on background threads,
 * and shows the output. UI handlers fill the shared mExecCmdList and show mPgrsDialog; then a
 * worker thread runs the list in order, posts its text to mHandler or mReadRegHandler, and
 * dismisses the dialog. A separate CounterThread runs three query commands about once a second
 * while the polling toggle is checked, and sends mHandler one comma-joined string of eight
 * counters. Antenna, bandwidth and channel choices are saved to the "mp_settings" preferences in
 * onPause and restored by the init methods when the view is created.
 */
package com.welvano.mptool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welvano.R;
import com.welvano.main.RtwprivCmdParser;

import java.util.ArrayList;

/**
 * Every helper finds its widgets through mSettingView and reads settings through mPref, so none of
 * them may run before onCreateView has set both fields.
 */
public class RxFragment extends Fragment {
	private SharedPreferences mPref;
	private View mSettingView;
	/**
	 * Stays true until the channel spinner is first filled; that first fill restores the saved
	 * position, and later fills reselect the current mChannel by its number.
	 */
	private boolean init_state_channel;
	/**
	 * Channel number taken from the selected channel entry, which is the integer before " - " in
	 * its text; it starts at 1 and is sent in the mp_channel command.
	 */
	private int mChannel;
	private String mChannelList[] = null;
	private ProgressDialog mPgrsDialog;
	/**
	 * Command queue shared with the worker threads: a click handler clears and refills it on the
	 * UI thread, then starts a thread that runs each entry in order.
	 */
	private ArrayList<String> mExecCmdList;
	/**
	 * Parallel to mLengthValueList by index, so a display entry maps to the width suffix sent in
	 * write_reg/read_reg, e.g. "2 Bytes (w)" maps to "w".
	 */
	private static final String[] mLengthList = { "1 Byte (b)", "2 Bytes (w)","4 Bytes (dw)"};
	private static final String[] mLengthValueList = { "b", "w","dw"};
    /**
     * Selectors passed to checkInput to choose the offset field or the value field, along with the
     * matching warning messages.
     */
    private static final int OFFSET_FIELD = 0;
    private static final int VALUE_FIELD = 1;
	/**
	 * RF path letters; an entry's index is the path number sent in write_rf/read_rf, and the
	 * spinner shows these letters.
	 */
	private String[] mRfPathList = null;

	public RxFragment() {
		init_state_channel = true;
		mChannel = 1;
		mChannelList = null;
		mPgrsDialog = null;
		mExecCmdList = new ArrayList<String>();
        // The list length follows the static ArticleActivity.mRfType when the fragment is built: 0
        // gives one path, 1 gives two, and any other value gives four.
        if(ArticleActivity.mRfType==0)
        {
            mRfPathList=new String[] { "A" };
        }
        else if(ArticleActivity.mRfType==1)
        {
            mRfPathList=new String[] { "A" , "B"};
        }
        else
        {
            mRfPathList=new String[] { "A" , "B", "C", "D" };
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view has to exist, and mPref has to be set, before the init calls below, because
		// they find widgets and read saved settings through these fields.
		mSettingView = inflater.inflate(R.layout.rx, container, false);

		// Set shared preference
		mPref = getActivity().getSharedPreferences("mp_settings",
				Context.MODE_PRIVATE);

		// Init each item
		initRxTitle(mSettingView);
		initCheckBoxs(mSettingView);
		// The channel spinner has no direct init call; the bandwidth spinner's selection listener
		// fills it, and the spinner also fires that listener for its first selection.
		initBandwidthSpinner(mSettingView);
		initStartRxToggleButton(mSettingView);
		initPollingToggleButton(mSettingView);
		initResetButton(mSettingView);
		initReadWriteRegSpinner(mSettingView); //spinner RF / MACBB
		initRegWidthSpinner(mSettingView);
        initRFPathSpinner(mSettingView);
		initRegWriteButton(mSettingView);
		initRegReadButton(mSettingView);
		
		initSetRxRFpathToggleButton(mSettingView);
		
		return mSettingView;
	}

	/**
	 * Stores spinner positions, not values, so the saved channel is a list index that is read
	 * against whatever channel list the restored bandwidth produces.
	 */
	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences.Editor editor = mPref.edit();

		// Save rx_ant_a
		CheckBox antA_cb = (CheckBox) mSettingView
				.findViewById(R.id.cb_rx_ant_a);
		editor.putBoolean("rx_ant_a", antA_cb.isChecked());

		// Save rx_ant_b
		CheckBox antB_cb = (CheckBox) mSettingView
				.findViewById(R.id.cb_rx_ant_b);
		editor.putBoolean("rx_ant_b", antB_cb.isChecked());

		// Save rx_ant_c
		CheckBox antC_cb = (CheckBox) mSettingView
				.findViewById(R.id.cb_rx_ant_c);
		editor.putBoolean("rx_ant_c", antC_cb.isChecked());

		// Save rx_ant_d
		CheckBox antD_cb = (CheckBox) mSettingView
				.findViewById(R.id.cb_rx_ant_d);
		editor.putBoolean("rx_ant_d", antD_cb.isChecked());

		// Save rx_bandwidth
		Spinner bw_sp = (Spinner) mSettingView.findViewById(R.id.sp_rx_bw);
		int bw = bw_sp.getSelectedItemPosition();
		editor.putInt("rx_bandwidth", bw);

		// Save rx_channel
		Spinner channel_sp = (Spinner) mSettingView
				.findViewById(R.id.sp_rx_channel);
		int channel = channel_sp.getSelectedItemPosition();
		editor.putInt("rx_channel", channel);

		// commit() writes the preferences synchronously before the fragment leaves the foreground.
		editor.commit();
	}

	/**
	 * Unchecking the polling toggle ends any CounterThread loop after its current pass, because
	 * the loop tests that toggle at the end of each pass.
	 */
	@Override
	public void onDestroy() {
		// Stop polling thread
		ToggleButton rx_poll_btn = (ToggleButton) mSettingView
				.findViewById(R.id.tb_rx_polling);
		rx_poll_btn.setChecked(false);

		// Check if ifname is empty
		String ifname = mPref.getString("ifname", "").trim();
		// The stop command goes out only if an interface name is set and the receive toggle is
		// still checked, meaning a receive started here was never stopped.
		if (ifname.length() > 0) {
			// Stop mp_arx if toggle rx button is checked
			ToggleButton rx_btn = (ToggleButton) mSettingView
					.findViewById(R.id.tb_rx_start_stop);
			if (rx_btn.isChecked()) {
				RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " "
						+ ifname + " mp_arx stop");
			}
		}

		super.onDestroy();
	}

	/**
	 * When the SevenClickListener callback fires on the title, the polling toggle and every
	 * counter label and value are made visible, and polling starts.
	 */
	private void initRxTitle(final View setting_view) {
		TextView rx_title_tv = (TextView) mSettingView
				.findViewById(R.id.tv_rx_title);
		rx_title_tv.setOnClickListener(new SevenClickListener() {
			@Override
			public void onSevenClick(View v) {
					// Enable polling button
				ToggleButton rx_poll_btn = (ToggleButton) mSettingView
							.findViewById(R.id.tb_rx_polling);
					// The polling toggle is set visible here; the visibility of the counter labels
					// also decides whether starting receive turns polling on by itself.
					rx_poll_btn.setVisibility(View.VISIBLE);
				
					// Reset polling button
					rx_poll_btn.setChecked(false);

					// Display all counter txt
					TextView rxok_title_tv = (TextView) mSettingView
							.findViewById(R.id.tv_rx_ok);
					rxok_title_tv.setVisibility(View.VISIBLE);
					TextView rxcrc_title_tv = (TextView) mSettingView
							.findViewById(R.id.tv_rx_crc);
					rxcrc_title_tv.setVisibility(View.VISIBLE);

					TextView rx_phy_fa_title_tv = (TextView) mSettingView
							.findViewById(R.id.tv_rx_phy_fa);
					rx_phy_fa_title_tv.setVisibility(View.VISIBLE);

					TextView rx_mac_ok_title_tv = (TextView) mSettingView
							.findViewById(R.id.tv_rx_mac_ok);
					rx_mac_ok_title_tv.setVisibility(View.VISIBLE);

					TextView rx_mac_crc_title_tv = (TextView) mSettingView
							.findViewById(R.id.tv_rx_mac_crc);
					rx_mac_crc_title_tv.setVisibility(View.VISIBLE);

					TextView rx_mac_drop_title_tv = (TextView) mSettingView
							.findViewById(R.id.tv_rx_mac_drop);
					rx_mac_drop_title_tv.setVisibility(View.VISIBLE);

					TextView rxok_txt = (TextView) mSettingView
							.findViewById(R.id.tv_rx_ok_txt);
					rxok_txt.setVisibility(View.VISIBLE);

					TextView rxcrc_txt = (TextView) mSettingView
							.findViewById(R.id.tv_rx_crc_txt);
					rxcrc_txt.setVisibility(View.VISIBLE);

					TextView rx_phy_fa_txt = (TextView) mSettingView
							.findViewById(R.id.tv_rx_phy_fa_txt);
					rx_phy_fa_txt.setVisibility(View.VISIBLE);

					TextView rx_mac_ok_txt = (TextView) mSettingView
							.findViewById(R.id.tv_rx_mac_ok_txt);
					rx_mac_ok_txt.setVisibility(View.VISIBLE);

					TextView rx_mac_crc_txt = (TextView) mSettingView
							.findViewById(R.id.tv_rx_mac_crc_txt);
					rx_mac_crc_txt.setVisibility(View.VISIBLE);

					TextView rx_mac_drop_txt = (TextView) mSettingView
							.findViewById(R.id.tv_rx_mac_drop_txt);
					rx_mac_drop_txt.setVisibility(View.VISIBLE);

					// Start polling action
					rx_poll_btn.setChecked(true);
					// A new CounterThread is started each time this callback fires; it keeps
					// running until the polling toggle is unchecked.
					new Thread(new CounterThread(mHandler)).start();
				}
		});
	}

	/**
	 * Checkbox k (A=0, B=1, C=2, D=3) is enabled only when mRfType >= k, and is forced unchecked
	 * otherwise, so saved choices for unusable antennas are dropped; e.g. mRfType 1 leaves A and B
	 * usable, and C and D disabled and cleared.
	 */
	private void initCheckBoxs(View setting_view) {
		// Set rx_ant_a
		boolean z;
		z = mPref.getBoolean("rx_ant_a", false);
		CheckBox antA_cb = (CheckBox) mSettingView
				.findViewById(R.id.cb_rx_ant_a);
		antA_cb.setChecked((ArticleActivity.mRfType < 0) ? false : z);
		antA_cb.setEnabled((ArticleActivity.mRfType >= 0) ? true : false);
		antA_cb.requestFocus();

		// Set rx_ant_b
		z = mPref.getBoolean("rx_ant_b", false);
		CheckBox antB_cb = (CheckBox) mSettingView
				.findViewById(R.id.cb_rx_ant_b);
		antB_cb.setChecked((ArticleActivity.mRfType < 1) ? false : z);
		antB_cb.setEnabled((ArticleActivity.mRfType >= 1) ? true : false);

		// Set rx_ant_c
		z = mPref.getBoolean("rx_ant_c", false);
		CheckBox antC_cb = (CheckBox) mSettingView
				.findViewById(R.id.cb_rx_ant_c);
		antC_cb.setChecked((ArticleActivity.mRfType < 2) ? false : z);
		antC_cb.setEnabled((ArticleActivity.mRfType >= 2) ? true : false);

		// Set rx_ant_d
		z = mPref.getBoolean("rx_ant_d", false);
		CheckBox antD_cb = (CheckBox) mSettingView
				.findViewById(R.id.cb_rx_ant_d);
		antD_cb.setChecked((ArticleActivity.mRfType < 3) ? false : z);
		antD_cb.setEnabled((ArticleActivity.mRfType >= 3) ? true : false);
		
		// Label antennas A/B as S1/S0 on this IC
		if (ArticleActivity.mICName.equals("8723XX_Combo_N")) {
			((TextView) setting_view.findViewById(R.id.tv_rx_ant_a))
					.setText("S1");
			((TextView) setting_view.findViewById(R.id.tv_rx_ant_b))
					.setText("S0");
		}
	}

	/**
	 * Position 0 ("RF") makes the read and write buttons send read_rf/write_rf with a path number,
	 * and position 1 ("MACBB") makes them send read_reg/write_reg with a width; this choice is not
	 * saved and starts at MACBB.
	 */
	private void initReadWriteRegSpinner(View setting_view) {


		String[] bSel = new String[] { "RF" , "MACBB" };
		Spinner rw_reg_sp = (Spinner) setting_view
				.findViewById(R.id.tv_rx_rfbb_sp);
		ArrayAdapter<String> reg_adapter = new ArrayAdapter<String>(
				getActivity().getBaseContext(),
				android.R.layout.simple_spinner_item, bSel);
		reg_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rw_reg_sp.setAdapter(reg_adapter);
		
		
		rw_reg_sp.setSelection(1);



	}

	/**
	 * Restores the width position saved under "reg_length", with 0 (1 byte) when none is stored.
	 */
	private void initRegWidthSpinner(View setting_view) {
		// Set spinner_length
		Spinner length_sp = (Spinner) setting_view
				.findViewById(R.id.tv_rx_regwidth_sp);
		ArrayAdapter<String> length_adapter = new ArrayAdapter<String>(
				getActivity().getBaseContext(),
				android.R.layout.simple_spinner_item, mLengthList);
		length_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		length_sp.setAdapter(length_adapter);
		int length = mPref.getInt("reg_length", 0);
		length_sp.setSelection(length);
	}

	private void initBandwidthSpinner(View setting_view) {
		// Set spinner_bw
		Spinner bw_sp = (Spinner) setting_view.findViewById(R.id.sp_rx_bw);
		ArrayAdapter<String> bw_adapter = new ArrayAdapter<String>(
				getActivity().getBaseContext(),
				android.R.layout.simple_spinner_item,
				ArticleActivity.getBandwidthList());
		bw_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bw_sp.setAdapter(bw_adapter);
		int bw = mPref.getInt("rx_bandwidth", 0);
		// A saved index is applied only if it is a valid position in the current bandwidth list;
		// otherwise the spinner keeps its default first entry.
		if (bw >= 0 && bw < ArticleActivity.getBandwidthList().length) {
			bw_sp.setSelection(bw);
		}

		// Add listener when selected item changed
		bw_sp.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				initChannelSpinner(mSettingView);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});
	}

	/**
	 * Positions 0 to 2 choose the channel list with the same index; any other value, including -1
	 * when nothing is selected, falls through to list 3.
	 */
	private void initChannelSpinner(View setting_view) {
		Spinner bw_sp = (Spinner) setting_view.findViewById(R.id.sp_rx_bw);
		int bw = bw_sp.getSelectedItemPosition();
		if (bw == 0)
			mChannelList = ArticleActivity.getChannelList(0);
		else if (bw == 1)
			mChannelList = ArticleActivity.getChannelList(1);
		else if (bw == 2)
			mChannelList = ArticleActivity.getChannelList(2);
		else
			mChannelList = ArticleActivity.getChannelList(3);

		// Refresh channel spinner
		Spinner channel_sp = (Spinner) setting_view
				.findViewById(R.id.sp_rx_channel);
		ArrayAdapter<String> channel_adapter = new ArrayAdapter<String>(
				getActivity().getBaseContext(),
				android.R.layout.simple_spinner_item, mChannelList);
		channel_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		channel_sp.setAdapter(channel_adapter);

		// When the bandwidth changes, the same channel number is reselected if the new list has
		// it; an entry whose text begins "36 - " matches mChannel 36. If no entry matches, the
		// spinner stays on its first entry, and the listener then sets mChannel from that entry.
		if (!init_state_channel) {
			for (int i = 0; i < mChannelList.length; i++) {
				if (Integer.parseInt(mChannelList[i].split(" - ")[0]) == mChannel) {
					channel_sp.setSelection(i);
					break;
				}
			}
		} else {
			// The saved position is used only once, on the first fill after the view is created.
			init_state_channel = false;
			int channel = mPref.getInt("rx_channel", 0);
			if (channel >= 0 && channel < mChannelList.length) {
				channel_sp.setSelection(channel);
			}
		}

		// Add listener when selected item changed
		channel_sp.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				mChannel = Integer
						.parseInt((mChannelList[position].split(" - ")[0]));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});
	}

	/**
	 * A ToggleButton has already flipped its checked state when onClick runs, so "unchecked" here
	 * means the user asked to stop and "checked" means start; every early return flips the state
	 * back to undo the click.
	 */
	private void initStartRxToggleButton(View setting_view) {
		final ToggleButton rx_btn = (ToggleButton) setting_view
				.findViewById(R.id.tb_rx_start_stop);
		final ToggleButton rx_poll_btn = (ToggleButton) mSettingView
				.findViewById(R.id.tb_rx_polling);
		final TextView rxok_title_tv = (TextView) mSettingView
				.findViewById(R.id.tv_rx_ok);
		rx_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check if ifname is empty
				String ifname = mPref.getString("ifname", "").trim();
				if (ArticleActivity.checkIfName(ifname, mSettingView) == false) {
					rx_btn.setChecked(rx_btn.isChecked() ? false : true);
					return;
				}

				// Check Wi-Fi state
				if (ArticleActivity.checkWiFi(mSettingView) == false) {
					rx_btn.setChecked(rx_btn.isChecked() ? false : true);
					return;
				}

				// Process
				String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
				// Stop sends a single command and re-enables the antenna, bandwidth and channel
				// controls.
				if (rx_btn.isChecked() == false) {
					// mp_arx_stop
					mExecCmdList.clear();
					String cmd = prefix + "mp_arx stop";
					mExecCmdList.add(cmd);
					setCompState(true);
					StartProcessing();
				} else {
					// Check if ants checked
					String ants = checkAnts();
					if (ants.length() == 0) {
						rx_btn.setChecked(rx_btn.isChecked() ? false : true);
						return;
					}

					// mp_ant_rx
					mExecCmdList.clear();
					// The start sequence runs in this order: antennas, bandwidth, channel, counter
					// reset, receive start. The ProgressThread sends the commands in the order
					// they are queued.
					String cmd = prefix + "mp_ant_rx " + ants;
					mExecCmdList.add(cmd);

					// mp_bandwidth
					Spinner bw_sp = (Spinner) mSettingView
							.findViewById(R.id.sp_rx_bw);
					int bw = bw_sp.getSelectedItemPosition();
					// The spinner position is sent as is; e.g. position 1 gives "mp_bandwidth
					// 40M=1,shortGI=0".
					String cmd1 = prefix + "mp_bandwidth 40M=" + bw
							+ ",shortGI=0";
					mExecCmdList.add(cmd1);

					// mp_channel
					String cmd2 = prefix + "mp_channel " + mChannel;
					mExecCmdList.add(cmd2);

					// mp_reset_stats
					String cmd3 = prefix + "mp_reset_stats";
					mExecCmdList.add(cmd3);

					// mp_arx_start
					String cmd4 = prefix + "mp_arx start";
					mExecCmdList.add(cmd4);

					// The receive settings are locked while receiving and unlocked again by the
					// stop branch.
					setCompState(false);
					StartProcessing();

					// Start polling if counters invisible
					if (rxok_title_tv.getVisibility() != View.VISIBLE) {
						rx_poll_btn.setChecked(true);
						new Thread(new CounterThread(mHandler)).start();
					}
				}
			}
		});
	}

	/**
	 * Checking the polling toggle starts a CounterThread only while receive is on; otherwise the
	 * click is undone and a toast is shown. Unchecking needs no code, because the running loop
	 * sees the toggle unchecked and exits.
	 */
	private void initPollingToggleButton(View setting_view) {
		final ToggleButton rx_btn = (ToggleButton) setting_view
				.findViewById(R.id.tb_rx_start_stop);
		final ToggleButton rx_poll_btn = (ToggleButton) mSettingView
				.findViewById(R.id.tb_rx_polling);
		rx_poll_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rx_poll_btn.isChecked() == true) {
					if (rx_btn.isChecked() == true) {
						new Thread(new CounterThread(mHandler)).start();
					} else {
						rx_poll_btn.setChecked(false);
						Toast.makeText(mSettingView.getContext(),
								R.string.rx_not_allow_polling, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		});
	}

	/**
	 * The reset button runs mp_reset_stats through runCmd directly, with no progress dialog or
	 * queue. The displayed counters are zeroed here only while receive is stopped; while it runs,
	 * they are left for polling to refresh.
	 */
	private void initResetButton(View setting_view) {
		Button reset_btn = (Button) setting_view
				.findViewById(R.id.btn_rx_cnt_reset);
		reset_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check if ifname is empty
				String ifname = mPref.getString("ifname", "").trim();
				if (ArticleActivity.checkIfName(ifname, mSettingView) == false) {
					return;
				}

				// Check Wi-Fi state
				if (ArticleActivity.checkWiFi(mSettingView) == false) {
					return;
				}

				// mp_reset_stats
				String cmd = RtwprivCmdParser.CMD_NAME + " " + ifname
						+ " mp_reset_stats";
				RtwprivCmdParser.runCmd(cmd);

				// Reset displayed txt
				ToggleButton rx_btn = (ToggleButton) mSettingView
						.findViewById(R.id.tb_rx_start_stop);
				if (rx_btn.isChecked() == false) {
					TextView tx_txt = (TextView) mSettingView
							.findViewById(R.id.tv_rx_ok_txt);
					tx_txt.setText("0");

					tx_txt = (TextView) mSettingView
							.findViewById(R.id.tv_rx_crc_txt);
					tx_txt.setText("0");

					tx_txt = (TextView) mSettingView
							.findViewById(R.id.tv_rx_phy_ok_txt);
					tx_txt.setText("0");

					tx_txt = (TextView) mSettingView
							.findViewById(R.id.tv_rx_phy_crc_txt);
					tx_txt.setText("0");

					tx_txt = (TextView) mSettingView
							.findViewById(R.id.tv_rx_phy_fa_txt);
					tx_txt.setText("0");

					tx_txt = (TextView) mSettingView
							.findViewById(R.id.tv_rx_mac_ok_txt);
					tx_txt.setText("0");

					tx_txt = (TextView) mSettingView
							.findViewById(R.id.tv_rx_mac_crc_txt);
					tx_txt.setText("0");

					tx_txt = (TextView) mSettingView
							.findViewById(R.id.tv_rx_mac_drop_txt);
					tx_txt.setText("0");
				}
			}
		});

		// Reset all txt to zero
		TextView tx_txt = (TextView) mSettingView
				.findViewById(R.id.tv_rx_ok_txt);
		tx_txt.setText("0");

		tx_txt = (TextView) mSettingView.findViewById(R.id.tv_rx_crc_txt);
		tx_txt.setText("0");

		tx_txt = (TextView) mSettingView.findViewById(R.id.tv_rx_phy_ok_txt);
		tx_txt.setText("0");

		tx_txt = (TextView) mSettingView.findViewById(R.id.tv_rx_phy_crc_txt);
		tx_txt.setText("0");

		tx_txt = (TextView) mSettingView.findViewById(R.id.tv_rx_phy_fa_txt);
		tx_txt.setText("0");

		tx_txt = (TextView) mSettingView.findViewById(R.id.tv_rx_mac_ok_txt);
		tx_txt.setText("0");

		tx_txt = (TextView) mSettingView.findViewById(R.id.tv_rx_mac_crc_txt);
		tx_txt.setText("0");

		tx_txt = (TextView) mSettingView.findViewById(R.id.tv_rx_mac_drop_txt);
		tx_txt.setText("0");
	}

    /**
     * Reads the offset or value field, removes every "0x"/"0X", trims the text and writes the
     * cleaned text back, so " 0x1A " becomes "1A". It returns the hex digits, or "" when the field
     * is empty or holds a non-hex character; when showDialog is true, it also shows the matching
     * warning.
     */
    public String checkInput(int field_type,boolean showDialog)
    {
        // Get input
        EditText input_et = (EditText) mSettingView.findViewById((field_type==OFFSET_FIELD)?R.id.tv_rx_regoffset_txt:R.id.tv_rx_reg_txt);
        String input = input_et.getText().toString().trim().replace("0x", "").replace("0X", "");
        input_et.setText(input);

        // Check if empty
        if(input.length()==0)
        {
            if(showDialog)
            {
                // No input warning dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(mSettingView.getContext());
                builder.setTitle(R.string.dialog_title_warning);
                builder.setMessage((field_type==OFFSET_FIELD)?R.string.regrw_offset_not_found:R.string.regrw_value_not_found);
                DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                };
                builder.setNeutralButton(R.string.ok_button, OkClick);
                builder.show();
            }

            // Return empty input
            input = "";
        }

        else
        {
            // Check if hex number
            boolean isHex = input.matches("^[0-9A-Fa-f]+$");
            if (!isHex)
            {
                if(showDialog)
                {
                    // Invalid hex warning dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(mSettingView.getContext());
                    builder.setTitle(R.string.dialog_title_warning);
                    builder.setMessage((field_type==OFFSET_FIELD)?R.string.regrw_offset_invalid_hex:R.string.regrw_value_invalid_hex);
                    DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    };
                    builder.setNeutralButton(R.string.ok_button, OkClick);
                    builder.show();
                }

                // Return empty input
                input = "";
            }

        }

        // Return alright input
        return input;
    }

    /**
     * Restores the path position saved under "reg_rfpath", with 0 (path A) when none is stored.
     */
    private void initRFPathSpinner(View setting_view) {
        // Set rf path spinner
        Spinner rfpath_sp = (Spinner) setting_view.findViewById(R.id.tv_rx_rfpath_sp);
        ArrayAdapter<String> rfpath_adapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
                android.R.layout.simple_spinner_item, mRfPathList);
        rfpath_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rfpath_sp.setAdapter(rfpath_adapter);
        int rfpath = mPref.getInt("reg_rfpath", 0);
        rfpath_sp.setSelection(rfpath);
    }

    /**
     * Returns the index of the first list entry that ends with the selected text; with
     * single-letter entries, that is the selected position, so "B" gives 1. It returns 0 if
     * nothing matches.
     */
    public int getRfPathFromSp()
    {
        // Get rf path from spinner
        Spinner rfpath_sp = (Spinner) mSettingView.findViewById(R.id.tv_rx_rfpath_sp);
        String rfpath_item = rfpath_sp.getSelectedItem().toString();

        // Check input
        int rfpath_num=0;
        for(int i=0; i < mRfPathList.length; i++)
        {
            if(mRfPathList[i].endsWith(rfpath_item))
            {
                rfpath_num=i;
                break;
            }
        }

        // Return result
        return rfpath_num;
    }

    /**
     * Maps the selected display text to its width suffix, e.g. "4 Bytes (dw)" gives "dw"; it falls
     * back to "b" if no entry matches.
     */
    public String getLengthFromSp()
    {
        // Get Length from spinner
        Spinner length_sp = (Spinner) mSettingView.findViewById(R.id.tv_rx_regwidth_sp);
        String length_item = length_sp.getSelectedItem().toString();

        // Check length
        for(int i=0; i < mLengthList.length; i++)
        {
            if(mLengthList[i].endsWith(length_item))
            {
                return mLengthValueList[i];
            }
        }

        // Return result
        return mLengthValueList[0];
    }

    /**
     * The interface and Wi-Fi checks run first, then the offset, then the value; the first failure
     * shows its message and aborts. The command's output appears in the result view through
     * mHandler.
     */
    private void initRegWriteButton(View setting_view) {
        final Button write_btn = (Button) setting_view.findViewById(R.id.tv_write_rx_bt);
        write_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				// Check if ifname is empty
				String ifname = mPref.getString("ifname", "").trim();
				if (ArticleActivity.checkIfName(ifname, mSettingView) == false) {
					return;
				}

				// Check Wi-Fi state
				if (ArticleActivity.checkWiFi(mSettingView) == false) {
					return;
				}

                // Check rf path, length, offset and value
                String offset = checkInput(OFFSET_FIELD, true);
                if(offset.length()==0) return;
                String value = checkInput(VALUE_FIELD,true);
                if(value.length()==0) return;
                int rfpath_num = getRfPathFromSp();
                String length_item = getLengthFromSp();

                Spinner selreg_sp = (Spinner) mSettingView.findViewById(R.id.tv_rx_rfbb_sp);
                int bSel = selreg_sp.getSelectedItemPosition();
                // Process write
                mExecCmdList.clear();
   	        	String cmd;
                // With RF selected, path B, offset 1A and value FF give "write_rf 1,1A,FF"; with
                // MACBB and width "w", they give "write_reg w,1A,FF".
                if(bSel==0)
                {
                	 cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " write_rf "+ rfpath_num +"," + offset + "," + value;
                }
                else 
                {
               	 cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " write_reg "+ length_item + "," + offset + "," + value;                	
                }
                mExecCmdList.add(cmd);
				StartProcessing();
            }
        });
    }

    /**
     * Reads use ReadRegProgressThread and mReadRegHandler, so the decimal values in the driver
     * output are shown as hex and copied into the value field. The width is used only with MACBB,
     * and the path only with RF.
     */
    private void initRegReadButton(View setting_view) {
        final Button read_btn = (Button) setting_view.findViewById(R.id.tv_read_rx_bt);
        read_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Check if ifname is empty
				String ifname = mPref.getString("ifname", "").trim();
				if (ArticleActivity.checkIfName(ifname, mSettingView) == false) {
					return;
				}

				// Check Wi-Fi state
				if (ArticleActivity.checkWiFi(mSettingView) == false) {
					return;
				}

                // Check rf path and offset
                String offset = checkInput(OFFSET_FIELD, true);
                if(offset.length()==0) return;
                int rfpath_num = getRfPathFromSp();
                String length_item = getLengthFromSp();

                Spinner selreg_sp = (Spinner) mSettingView.findViewById(R.id.tv_rx_rfbb_sp);
                int bSel = selreg_sp.getSelectedItemPosition();

                mExecCmdList.clear();
                String cmd;
                if(bSel==0)
                {
                	cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " read_rf " + rfpath_num + "," + offset;
                }
                else 
                {
                	cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " read_reg "+ length_item +"," + offset;
                }
               	mExecCmdList.add(cmd);
                StartReadRegProcessing();
            }
        });
    }
    
    /**
     * The unchecked state (after the click) sends "mp_setrfpath 1" and the checked state sends
     * "mp_setrfpath 0". The command runs through runCmd directly, with no progress dialog, and a
     * toast names the path that was sent.
     */
    private void initSetRxRFpathToggleButton(View setting_view) {
		final ToggleButton set_rx_rfpath_btn = (ToggleButton) setting_view
				.findViewById(R.id.tb_set_rf_rx_path);
		set_rx_rfpath_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check if ifname is empty
				String ifname = mPref.getString("ifname", "").trim();
				if (ArticleActivity.checkIfName(ifname, mSettingView) == false) {
					set_rx_rfpath_btn.setChecked(set_rx_rfpath_btn.isChecked() ? false : true);
					return;
				}

				// Check Wi-Fi state
				if (ArticleActivity.checkWiFi(mSettingView) == false) {
					set_rx_rfpath_btn.setChecked(set_rx_rfpath_btn.isChecked() ? false : true);
					return;
				}

				// Process
				String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
				
				Toast toast;
				if (set_rx_rfpath_btn.isChecked() == false) {
					
					RtwprivCmdParser.runCmd(prefix+"mp_setrfpath 1");
					
					toast = Toast.makeText(getActivity()
							.getApplicationContext(), "set RF MAIN PATH 1",
							Toast.LENGTH_LONG);
					
					toast.show();
	
				} else {
					RtwprivCmdParser.runCmd(prefix+"mp_setrfpath 0");
					
					toast = Toast.makeText(getActivity()
							.getApplicationContext(), "set RF MAIN PATH 0",
							Toast.LENGTH_LONG);
					
					toast.show();
				
				}
			}
		});
	}


    /**
     * Combines the requested state with the same mRfType rule as initCheckBoxs, so unlocking
     * controls never enables an antenna the RF type does not support.
     */
    private void setCompState(boolean enabled) {
		CheckBox antA_cb = (CheckBox) mSettingView
				.findViewById(R.id.cb_rx_ant_a);
		antA_cb.setEnabled((ArticleActivity.mRfType >= 0) ? enabled : false);

		CheckBox antB_cb = (CheckBox) mSettingView
				.findViewById(R.id.cb_rx_ant_b);
		antB_cb.setEnabled((ArticleActivity.mRfType >= 1) ? enabled : false);

		CheckBox antC_cb = (CheckBox) mSettingView
				.findViewById(R.id.cb_rx_ant_c);
		antC_cb.setEnabled((ArticleActivity.mRfType >= 2) ? enabled : false);

		CheckBox antD_cb = (CheckBox) mSettingView
				.findViewById(R.id.cb_rx_ant_d);
		antD_cb.setEnabled((ArticleActivity.mRfType >= 3) ? enabled : false);

		Spinner bw_sp = (Spinner) mSettingView.findViewById(R.id.sp_rx_bw);
		bw_sp.setEnabled(enabled);

		Spinner channel_sp = (Spinner) mSettingView
				.findViewById(R.id.sp_rx_channel);
		channel_sp.setEnabled(enabled);
	}

	/**
	 * Builds the antenna argument from the checked boxes, always in the order a, b, c, d; e.g. A
	 * and C checked give "ac". An empty result also shows a warning dialog, and callers treat
	 * empty as "abort".
	 */
	public String checkAnts() {
		String ants = "";

		// Get rx_ant_a
		CheckBox antA_cb = (CheckBox) mSettingView
				.findViewById(R.id.cb_rx_ant_a);
		ants += (antA_cb.isChecked() ? "a" : "");

		// Get rx_ant_b
		CheckBox antB_cb = (CheckBox) mSettingView
				.findViewById(R.id.cb_rx_ant_b);
		ants += (antB_cb.isChecked() ? "b" : "");

		// Get rx_ant_c
		CheckBox antC_cb = (CheckBox) mSettingView
				.findViewById(R.id.cb_rx_ant_c);
		ants += (antC_cb.isChecked() ? "c" : "");

		// Get rx_ant_d
		CheckBox antD_cb = (CheckBox) mSettingView
				.findViewById(R.id.cb_rx_ant_d);
		ants += (antD_cb.isChecked() ? "d" : "");

		// Show dialog if no antennas checked
		if (ants.length() == 0) {
			// Build up warning dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(
					mSettingView.getContext());
			builder.setTitle(R.string.dialog_title_warning);
			builder.setMessage(R.string.rx_ant_not_found);

			// Set up the Ok button
			DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			};
			builder.setNeutralButton(R.string.ok_button, OkClick);

			// Show up message
			builder.show();
		}

		return ants;
	}
	
	/**
	 * Dismisses any dialog still showing, then shows an indeterminate, non-cancelable progress
	 * dialog that the ProgressThread dismisses when it finishes. The caller must fill mExecCmdList
	 * first.
	 */
	public void StartProcessing() {
		if (mPgrsDialog != null) {
            mPgrsDialog.dismiss();
        }

        // Initialize
        mPgrsDialog = ProgressDialog.show(mSettingView.getContext(), mSettingView.getContext()
                .getString(R.string.dialog_processing_title),
                mSettingView.getContext()
                .getString(R.string.dialog_processing_content), true, false);

        // Start thread
        new Thread(new ProgressThread(mHandler)).start();
	}

	/**
	 * The same flow as StartProcessing, but the worker converts read output to hex and reports to
	 * mReadRegHandler.
	 */
	public void StartReadRegProcessing() {
		if (mPgrsDialog != null) {
            mPgrsDialog.dismiss();
        }

        // Initialize
        mPgrsDialog = ProgressDialog.show(mSettingView.getContext(), mSettingView.getContext()
                .getString(R.string.dialog_processing_title),
                mSettingView.getContext()
                .getString(R.string.dialog_processing_content), true, false);

        // Start thread
        new Thread(new ReadRegProgressThread(mReadRegHandler)).start();
	}

	/**
	 * Runs every queued command, joins their outputs and posts the text under "result" to the
	 * given handler; the finally block dismisses the shared progress dialog even when a command
	 * throws.
	 */
	private class ProgressThread implements Runnable {
		Handler mHndlr;

		ProgressThread(Handler h) {
			mHndlr = h;
		}

		@Override
		public void run() {
			synchronized (this) {
				int i;
				String output = "";
				try {
					// Execute queued commands
					for (i = 0; i < mExecCmdList.size(); i++) {
						output += RtwprivCmdParser.runCmd(mExecCmdList.get(i));
					}

					// Keep the progress dialog up for about one second
					long timeSpent = SystemClock.currentThreadTimeMillis();
					if (timeSpent < 1000) {
						try {
							Thread.sleep(1000 - timeSpent);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Send result output
					Message msg = mHndlr.obtainMessage();
					Bundle b = new Bundle();
					b.putString("result", output);
					msg.setData(b);
					mHndlr.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mPgrsDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Created when the fragment is constructed, so it runs on that thread's looper. A message
	 * holding "result" prints the command output; otherwise a message holding "mp_query_result"
	 * updates the counter views.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Print result
			String output = msg.getData().getString("result");
			if (output != null) {
				TextView result_tv = (TextView) mSettingView
						.findViewById(R.id.tv_rx_result);
				result_tv.setMovementMethod(new ScrollingMovementMethod());
				result_tv.setText(output);
			} else {
				// Update counter
				output = msg.getData().getString("mp_query_result");
				if (output != null) {
					// Parse result: Rx OK, CRC, PHY OK, PHY CRC, PHY FA, MAC
					// OK, MAC CRC, MAC DROP
					String[] subStr;
					// The limit -1 keeps empty fields, so the positions stay aligned with the
					// order CounterThread builds: Rx OK, CRC, PHY OK, PHY CRC, PHY FA, MAC OK, MAC
					// CRC, MAC DROP.
					subStr = output.split(",", -1);

					if (subStr.length >= 5) {
						TextView rxok_tv = (TextView) mSettingView
								.findViewById(R.id.tv_rx_ok_txt);
						rxok_tv.setText(subStr[0]);

						TextView rxcrc_tv = (TextView) mSettingView
								.findViewById(R.id.tv_rx_crc_txt);
						rxcrc_tv.setText(subStr[1]);

						TextView rx_phyok_tv = (TextView) mSettingView
								.findViewById(R.id.tv_rx_phy_ok_txt);
						rx_phyok_tv.setText(subStr[2]);

						TextView rx_phycrc_tv = (TextView) mSettingView
								.findViewById(R.id.tv_rx_phy_crc_txt);
						rx_phycrc_tv.setText(subStr[3]);

						TextView rx_phyfa_tv = (TextView) mSettingView
								.findViewById(R.id.tv_rx_phy_fa_txt);
						rx_phyfa_tv.setText(subStr[4]);

						TextView rx_macok_tv = (TextView) mSettingView
								.findViewById(R.id.tv_rx_mac_ok_txt);
						rx_macok_tv.setText(subStr[5]);

						TextView rx_maccrc_tv = (TextView) mSettingView
								.findViewById(R.id.tv_rx_mac_crc_txt);
						rx_maccrc_tv.setText(subStr[6]);

						TextView rx_macdrop_tv = (TextView) mSettingView
								.findViewById(R.id.tv_rx_mac_drop_txt);
						rx_macdrop_tv.setText(subStr[7]);
					}
				}
			}
		}
	};

	/**
	 * Polling worker: it runs mp_query, "mp_arx phy" and "mp_arx mac", extracts eight counters by
	 * searching for their labels, posts them as one comma string and sleeps one second. The
	 * do-while makes at least one pass, and the loop ends when the polling toggle is found
	 * unchecked after a pass.
	 */
	private class CounterThread implements Runnable {
		Handler mHndlr;

		/**
		 * The polling toggle is looked up when the thread object is built, on the UI thread; run()
		 * only reads its checked state.
		 */
		CounterThread(Handler h) {
			mHndlr = h;

			// Get polling button
			rx_poll_btn = (ToggleButton) mSettingView
					.findViewById(R.id.tb_rx_polling);
		}

		ToggleButton rx_poll_btn = null;

		@Override
		public void run() {
			synchronized (this) {
				// Check if ifname is empty
				String ifname = mPref.getString("ifname", "").trim();
				// Without an interface name, the thread ends before polling and posts nothing.
				if (ArticleActivity.checkIfName(ifname, mSettingView) == false) {
					return;
				}

				// Activate polling
				do {
					try {
						// Execute mp_query
						String output = RtwprivCmdParser
								.runCmd(RtwprivCmdParser.CMD_NAME + " "
										+ ifname + " mp_query");
						String result;

						// indexOf returns -1 when the label is absent, so start becomes 5, and the
						// "start > 5" test rejects it; each field uses this pattern with its label
						// length. E.g. "Rx OK:123, CRC error:4 " gives "123", and any missing
						// piece gives "0".
						int start = output.indexOf("Rx OK:") + 6;
						int end = output.indexOf(", CRC", start);
						if (start > 5 && end > -1 && end > start) {
							result = output.substring(start, end);
						} else {
							result = "0";
						}

						start = output.indexOf("CRC error:") + 10;
						// The CRC error count ends at the next space and is not trimmed, unlike
						// the later fields.
						end = output.indexOf(" ", start);
						if (start > 9 && end > -1 && end > start) {
							result += "," + output.substring(start, end);
						} else {
							result += ",0";
						}

						// Execute mp_arx phy
						Thread.sleep(5);
						output = RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME
								+ " " + ifname + " mp_arx phy");

						start = output.indexOf("packet OK:") + 10;
						end = output.indexOf(" CRC", start);
						if (start > 9 && end > -1 && end > start) {
							result += "," + output.substring(start, end).trim();
						} else {
							result += ",0";
						}

						start = output.indexOf("CRC error:") + 10;
						end = output.indexOf(" FA", start);
						if (start > 9 && end > -1 && end > start) {
							result += "," + output.substring(start, end).trim();
						} else {
							result += ",0";
						}

						// The FA count runs to the end of the PHY output and is trimmed, so
						// trailing newlines are dropped.
						start = output.indexOf("FA Counter:") + 11;
						end = output.length();
						if (start > 10 && end > -1 && end > start) {
							result += "," + output.substring(start, end).trim();
						} else {
							result += ",0";
						}

						// Execute mp_arx mac
						output = RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME
								+ " " + ifname + " mp_arx mac");

						start = output.indexOf("packet OK:") + 10;
						end = output.indexOf(", CRC", start);
						if (start > 9 && end > -1 && end > start) {
							result += "," + output.substring(start, end).trim();
						} else {
							result += ",0";
						}

						start = output.indexOf("CRC error:") + 10;
						end = output.indexOf(", FA", start);
						if (start > 9 && end > -1 && end > start) {
							result += "," + output.substring(start, end).trim();
						} else {
							result += ",0";
						}

						// The drop count ends at the next newline; if none follows the label, the
						// field becomes "0".
						start = output.indexOf("Drop Packets:") + 13;
						end = output.indexOf("\n", start);
						if (start > 12 && end > -1 && end > start) {
							result += "," + output.substring(start, end).trim();
						} else {
							result += ",0";
						}

						// Send result
						Message msg = mHndlr.obtainMessage();
						Bundle b = new Bundle();
						b.putString("mp_query_result", result);
						msg.setData(b);
						mHndlr.sendMessage(msg);

						// Each counter want to be updated 1 times per second
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (rx_poll_btn.isChecked() == true);
			}
		}
	}
	
	/**
	 * A "result" message is shown as text, and the hex tokens after "read_reg:" (checked first) or
	 * "read_rf:" are joined into the value field; "read_reg: 0A 1B" gives "0A1B". A token that is
	 * not hex shows a toast and leaves the field unchanged. An "invalid_format" message shows the
	 * raw output, clears the field and shows the same toast.
	 */
	final Handler mReadRegHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Print result
			String output = msg.getData().getString("result");
			if (output != null) {
				TextView result_tv = (TextView) mSettingView
						.findViewById(R.id.tv_rx_result);
				result_tv.setMovementMethod(new ScrollingMovementMethod());
				result_tv.setText(output);
				
				try {
					int start_reg = output.indexOf("read_reg:");
					int start_rf = output.indexOf("read_rf:");
					String value = "";
					if (start_reg != -1 || start_rf != -1) {
						int start = 0;
						if (start_reg != -1) {
							start = start_reg + 9;
						} else {
							start = start_rf + 8;
						}
						String retValue = output.substring(start).trim();

						// Parse result
						String[] regValues = retValue.split(" ");
						// Empty tokens from repeated spaces are skipped; parseInt only validates
						// each token, and its value is unused.
						for (int j = 0; j < regValues.length; j++) {
							// Get value
							if (regValues[j].length() == 0)
								continue;
							// Validate as hex
							Integer.parseInt(regValues[j], 16);
							value += regValues[j];
						}

						value = value.trim();
						EditText input_et = (EditText) mSettingView
								.findViewById(R.id.tv_rx_reg_txt);
						input_et.setText(value);
					}

				} catch (NumberFormatException e) {
					// Show invalid format toast
					Toast.makeText(mSettingView.getContext(),
							R.string.invalid_format, Toast.LENGTH_SHORT)
							.show();
				}
			
			} else {
				// Invalid register output
				output = msg.getData().getString("invalid_format");
				if (output != null) {
					// Print result
					TextView result_tv = (TextView) mSettingView
							.findViewById(R.id.tv_rx_result);
					result_tv.setMovementMethod(new ScrollingMovementMethod());
					result_tv.setText(output);
					EditText value_et = (EditText) mSettingView
							.findViewById(R.id.tv_rx_reg_txt);
					value_et.setText("");
					
					// Show invalid format toast
					Toast.makeText(mSettingView.getContext(),
							R.string.invalid_format, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	};


	/**
	 * For each queued read, the decimal tokens after "read_reg:" or "read_rf:" are rewritten as
	 * uppercase hex padded to at least two digits, and the text before them is kept; "read_rf: 26
	 * 5 300" becomes "read_rf: 1A 05 12C". Any token that is not a decimal, including an empty one
	 * from two spaces, raises NumberFormatException and sends that command's raw output under
	 * "invalid_format".
	 */
	private class ReadRegProgressThread implements Runnable {
		Handler mHdlr;

		ReadRegProgressThread(Handler h) {
			mHdlr = h;
		}

		@Override
		public void run() {
			synchronized (this) {
				int i;
				String output = "";
				// Converted outputs of every queued command are joined here; the output holds only
				// the latest one, so an error reports just the command that failed.
				String result = "";
				try {
					// Execute queued read commands
					for (i = 0; i < mExecCmdList.size(); i++) {
						output = RtwprivCmdParser.runCmd(mExecCmdList.get(i));

						// Convert read_reg / read_rf values to hex
						int start_reg = output.indexOf("read_reg:");
						int start_rf = output.indexOf("read_rf:");

						if (start_reg != -1 || start_rf != -1) {
							int start = 0;
							
							if (start_reg != -1)
							{
								start = start_reg + 9;
							}
							else
							{
								start = start_rf + 8;
							}
					
							String newStr = output.substring(0, start);
							
	
							String retValue = output.substring(start).trim();
							
	
							// Parse result
							String[] regValues = retValue.split(" ");
							for (int j = 0; j < regValues.length; j++) {
								// Get value
								int newValue = Integer.parseInt(regValues[j]);
								String hex = Integer.toHexString(newValue).toUpperCase();
								if (hex.length() == 1) {
									hex = "0" + hex;
								}
	
								newStr += (" " + hex);
								
							}
	
							output = newStr;
	
						}
						
						result += output;
						
						}

					// Keep the progress dialog up for about one second
					long timeSpent = SystemClock.currentThreadTimeMillis();
					if (timeSpent < 1000) {
						try {
							Thread.sleep(1000 - timeSpent);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Send result output
					Message msg = mHdlr.obtainMessage();
					Bundle b = new Bundle();
					b.putString("result", result);
					msg.setData(b);
					mHdlr.sendMessage(msg);
				} catch (NumberFormatException e) {
					// invalid format
					Message msg = mHdlr.obtainMessage();
					Bundle b = new Bundle();
					b.putString("invalid_format", output);
					msg.setData(b);
					mHdlr.sendMessage(msg);
				} catch (Exception e) {
					// Other errors send nothing
				} finally {
					mPgrsDialog.dismiss();
				}
			}
		}
	}



}
