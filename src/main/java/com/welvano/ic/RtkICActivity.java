/*
 * Lets the user pick a Wi-Fi chip from a fixed feature table, adjust its 5G, 802.11ac, bandwidth,
 * antenna and Bluetooth options, and then move on to the main screen. Choosing a chip in the first
 * spinner drives the other widgets. Its table row sets the checkboxes, chooses which bandwidth and
 * antenna labels the two lower spinners offer, and selects the matching entries. The 5G and AC
 * click listeners keep those widgets consistent when the user changes them by hand. onPause turns
 * the current selections back into numeric codes through mBWMap and mAntMap. It copies them into
 * static fields of ArticleActivity and saves them under the same preference keys that the first
 * chip callback reads back.
 */
package com.welvano.ic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvano.R;
import com.welvano.main.RtkMainActivity;
import com.welvano.mptool.ArticleActivity;

import java.util.Arrays;
import java.util.HashMap;

public class RtkICActivity extends Activity {
	public final static String TAG = "RtkICActivity";
	private SharedPreferences mPref;
	/**
	 * Labels the bandwidth spinner currently shows. It is replaced whenever the AC state changes,
	 * and onPause reads it by spinner position.
	 */
	private String[] mBWList = null;
	/**
	 * Labels the antenna spinner currently shows, chosen from the chip's spatial stream count.
	 */
	private String[] mAntList = null;
	/**
	 * Holds one row per selectable chip. The array order is the chip spinner's order, so a spinner
	 * position indexes this array directly. The BW and Ant columns are codes in the value ranges
	 * of mBWMap and mAntMap; for example, BW 2 means 80MHz and Ant 3 means 4T4R.
	 */
	private static final ICFeature[] mICList = new ICFeature[] {
	//     Chip Name,        SS,    5G,    AC,    BW, Ant, BT,              isNewPSD, PSDAnt
		new ICFeature("818XX_N_1x1",          1, false, false, 1, 0, false,  false, 1),
		new ICFeature("8192X_N_2x2",          2, false, false, 1, 1, false,  false, 2),
		new ICFeature("8723XX_Combo_N",       1, false, false, 1, 1, true,   false, 1),
		new ICFeature("8811A_AC_1x1",         1, true,  true,  2, 0, false,  false, 1),
		new ICFeature("8812A_AC_2x2",         2, true,  true,  2, 1, false,  false, 2),
		new ICFeature("8814_AC_3x3_4x4",      3, true,  true,  2, 3, false,  true,  4),
		new ICFeature("88XXB/C_AC_2x2",       2, true,  true,  2, 1, false,  true,  2),
	};

	private static final String[] mBWListNoAC = new String[] {"40MHz"};
	private static final String[] mBWListAC = new String[] {"80MHz", "160MHz"};
	/**
	 * Gives the antenna choices for each spatial stream count. A chip with n streams is offered
	 * nTnR and above, so 1T1R appears only for single-stream chips.
	 */
	private static final String[] mAntList1S = new String[] {"1T1R", "2T2R", "3T3R", "4T4R"};
	private static final String[] mAntList2S = new String[] {"2T2R", "3T3R", "4T4R"};
	private static final String[] mAntList3S = new String[] {"3T3R", "4T4R"};
	private static final String[] mAntList4S = new String[] {"4T4R"};
	/**
	 * Maps a bandwidth label to the numeric code stored in preferences and in
	 * ArticleActivity.mBandwidth. updateBandwidthSpinner does the reverse with a chain of ifs, so
	 * the two must change together.
	 */
	private static final HashMap<String, Integer> mBWMap = new HashMap<String, Integer>() {{
		put("20MHz", 0);
		put("40MHz", 1);
		put("80MHz", 2);
		put("160MHz", 3);
	}};
	private static final HashMap<String, Integer> mAntMap = new HashMap<String, Integer>() {{
		put("1T1R", 0);
		put("2T2R", 1);
		put("3T3R", 2);
		put("4T4R", 3);
	}};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ic);

		// show version info
		try {
			// Appends the package's versionName to whatever text the layout already gives the
			// version label.
			String currentVersion = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0).versionName;
			TextView ver_info = (TextView) findViewById(R.id.tv_ver_info);
			ver_info.setText(ver_info.getText() + currentVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// settings shared by the app's screens
		mPref = getApplicationContext().getSharedPreferences("mp_settings", MODE_PRIVATE);

		// Initialize UI
		initWiFiICSpinner();
		initNextButton();
		initMPToggleButton();
	}

	@Override
	protected void onPause() {
		super.onPause();

		SharedPreferences.Editor editor = mPref.edit();

		// IC
		Spinner ic_sp = (Spinner) findViewById(R.id.sp_ic_ic);
		// The position indexes mICList because the spinner's adapter was built from that array in
		// the same order.
		int ic = ic_sp.getSelectedItemPosition();
		ArticleActivity.mICName = mICList[ic].ic_name;
		ArticleActivity.mSpatialStream = mICList[ic].spatial_stream;
		editor.putString("ic_ic", ArticleActivity.mICName);

		// 5G
		CheckBox g5_cb = (CheckBox) findViewById(R.id.cb_ic_5g);
		boolean g5 = g5_cb.isChecked();
		ArticleActivity.mSupport5G = g5;
		editor.putBoolean("ic_5g", ArticleActivity.mSupport5G);

		// 802.11ac
		CheckBox ac_cb = (CheckBox) findViewById(R.id.cb_ic_ac);
		boolean ac = ac_cb.isChecked();
		ArticleActivity.mSupportAC = ac;
		editor.putBoolean("ic_ac", ArticleActivity.mSupportAC);

		// Bandwidth
		Spinner bw_sp = (Spinner) findViewById(R.id.sp_ic_bw);
		int bw = bw_sp.getSelectedItemPosition();
		// Converts the position back to a code through its label. With the AC list, position 1 is
		// "160MHz", which gives code 3.
		ArticleActivity.mBandwidth = mBWMap.get(mBWList[bw]);
		editor.putInt("ic_bw", ArticleActivity.mBandwidth);

		// Antenna
		Spinner ant_sp = (Spinner) findViewById(R.id.sp_ic_ant);
		int ant = ant_sp.getSelectedItemPosition();
		// For a two-stream chip the list starts at 2T2R, so position 0 gives code 1, not 0.
		ArticleActivity.mRfType = mAntMap.get(mAntList[ant]);
		editor.putInt("ic_ant", ArticleActivity.mRfType);

		// Bluetooth
		CheckBox bt_cb = (CheckBox) findViewById(R.id.cb_ic_bt);
		boolean bt = bt_cb.isChecked();
		ArticleActivity.mSupportBT = bt;
		editor.putBoolean("ic_bt", ArticleActivity.mSupportBT);

		// commit writes synchronously, so the values are stored before onPause returns.
		editor.commit();
	}

	private void initWiFiICSpinner() {
		// Builds the labels in table order so that spinner positions match mICList indexes, then
		// restores the saved chip by name. It reads mPref, so it must run after onCreate assigns
		// it.
		String[] mICNameList = new String[mICList.length];
		for (int i = 0; i < mICList.length; i++) {
			mICNameList[i] = mICList[i].ic_name;
		}

		Spinner ic_sp = (Spinner) findViewById(R.id.sp_ic_ic);
		ArrayAdapter<String> ic_adapter = new ArrayAdapter<String>(
			getBaseContext(), android.R.layout.simple_spinner_item, mICNameList);
		ic_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ic_sp.setAdapter(ic_adapter);
		String ic_name = mPref.getString("ic_ic", "");
		// indexOf gives -1 when the saved name is absent or not in the table, and the spinner then
		// keeps its default entry.
		int ic = Arrays.asList(mICNameList).indexOf(ic_name);
		if (ic >= 0)
			ic_sp.setSelection(ic);

		ic_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Belongs to this listener instance, so only the first callback after attaching uses
			// the saved settings.
			private boolean init_state = true;

			@Override
			public void onItemSelected(AdapterView<?> parentView,
			View selectedItemView, int position, long id) {
				ICFeature ic = mICList[position];
				int ss = ic.spatial_stream;

				// The first callback fires when the initial selection is laid out. It restores the
				// last saved checkbox and spinner values instead of the chip's table defaults, and
				// later selections use the table row. The PSD flags are the chip's, so they always
				// come from the table row.
				if (init_state) {
					init_state = false;
					// load from saved setting
					boolean g5 = mPref.getBoolean("ic_5g", false);
					boolean ac = mPref.getBoolean("ic_ac", false);
					// When nothing is saved, the defaults of 1 mean 40MHz and 2T2R.
					int bandwidth = mPref.getInt("ic_bw", 1);
					int antenna = mPref.getInt("ic_ant", 1);
					boolean bt = mPref.getBoolean("ic_bt", false);
					ic = new ICFeature(ic_name, ss, g5, ac, bandwidth, antenna, bt, ic.isNewPSD, ic.psd_antenna);
				}

				// 5G
				init5GCheckBox(true);
				update5GCheckBox(ic.isSupport5G);

				// 802.11ac
				initACCheckBox(ic.isSupport5G);
				updateACCheckBox(ic.isSupportAC);

				// Bandwidth
				mBWList = (!ic.isSupportAC) ? mBWListNoAC : mBWListAC;
				initBandwidthSpinner();
				// The selection is made after initBandwidthSpinner, because that call installs a
				// new adapter and replaces the spinner's contents.
				updateBandwidthSpinner(ic.bandwidth);

				// Antenna
				mAntList = (ss == 1) ? mAntList1S :
						   (ss == 2) ? mAntList2S :
						   (ss == 3) ? mAntList3S : mAntList4S;
				// A stream count above 3 falls to the 4T4R-only list. For example, 8814_AC_3x3_4x4
				// has ss 3 and antenna 3, so the list is 3T3R/4T4R and updateAntennaSpinner
				// selects position 1.
				initAntennaSpinner();
				updateAntennaSpinner(ic.antenna);

				// Antenna for 8723XX combo is fixed
				Spinner ant_sp = (Spinner) findViewById(R.id.sp_ic_ant);
				// Compares by the row's name, so only that chip locks the antenna spinner, and
				// every other row unlocks it.
				if (ic.ic_name.equals("8723XX_Combo_N")) {
					ant_sp.setEnabled(false);
				} else {
					ant_sp.setEnabled(true);
				}

				// Bluetooth
				initBluetoothCheckBox(true);
				updateBluetoothCheckBox(ic.isSupportBT);

				// The PSD values are published to ArticleActivity as soon as a chip is selected,
				// whereas the other settings are published in onPause.
				ArticleActivity.mNewPSD = ic.isNewPSD;
				ArticleActivity.mpsd_antenna = ic.psd_antenna;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}

	private void init5GCheckBox(boolean enable) {
		final CheckBox g5_cb = (CheckBox) findViewById(R.id.cb_ic_5g);
		g5_cb.setEnabled(enable);
		g5_cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setChecked on the AC box does not fire its click listener, so the bandwidth list
				// is reset here directly. Rebuilding the adapter also drops the previous bandwidth
				// choice.
				if (!g5_cb.isChecked()) {
					// disable 802.11ac and change to 40MHz mode
					initACCheckBox(false); // disable 802.11ac
					updateACCheckBox(false); // uncheck without 5G
					mBWList = mBWListNoAC;
					initBandwidthSpinner();
				} else {
					// enable AC checkbox
					initACCheckBox(true);
				}
			}
		});
	}

	private void update5GCheckBox(boolean isSupport5G) {
		CheckBox g5_cb = (CheckBox) findViewById(R.id.cb_ic_5g);
		g5_cb.setChecked(isSupport5G);
	}

	private void initACCheckBox(boolean enable) {
		final CheckBox ac_cb = (CheckBox) findViewById(R.id.cb_ic_ac);
		ac_cb.setEnabled(enable);
		ac_cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new adapter is installed on every toggle, so the earlier bandwidth selection
				// is not carried over.
				mBWList = (!ac_cb.isChecked()) ? mBWListNoAC : mBWListAC;
				initBandwidthSpinner();
			}
		});
	}

	private void updateACCheckBox(boolean isSupportAC) {
		CheckBox ac_cb = (CheckBox) findViewById(R.id.cb_ic_ac);
		ac_cb.setChecked(isSupportAC);
	}

	private void initBandwidthSpinner() {
		Spinner bw_sp = (Spinner) findViewById(R.id.sp_ic_bw);
		ArrayAdapter<String> bw_adapter = new ArrayAdapter<String>(
			getBaseContext(), android.R.layout.simple_spinner_item, mBWList);
		bw_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bw_sp.setAdapter(bw_adapter);
	}

	/**
	 * Maps a code from 0 to 3 to its label and selects it only if the current mBWList contains it.
	 * For example, a saved 80MHz code while only 40MHz is offered selects nothing here.
	 */
	private void updateBandwidthSpinner(int bandwidth) {
		Spinner bw_sp = (Spinner) findViewById(R.id.sp_ic_bw);
		String bw = null;
		if (bandwidth == 0) {
			bw = "20MHz";
		} else if (bandwidth == 1) {
			bw = "40MHz";
		} else if (bandwidth == 2) {
			bw = "80MHz";
		} else if (bandwidth == 3) {
			bw = "160MHz";
		}
		int pos = Arrays.asList(mBWList).indexOf(bw);
		if (pos >= 0)
			bw_sp.setSelection(pos);
	}

	private void initAntennaSpinner() {
		Spinner ant_sp = (Spinner) findViewById(R.id.sp_ic_ant);
		ArrayAdapter<String> ant_adapter = new ArrayAdapter<String>(
			getBaseContext(), android.R.layout.simple_spinner_item, mAntList);
		ant_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ant_sp.setAdapter(ant_adapter);
	}

	/**
	 * Uses the same scheme with mAntMap's codes. Code 0 on the two-stream list finds no 1T1R, so
	 * nothing is selected.
	 */
	private void updateAntennaSpinner(int antenna) {
		Spinner ant_sp = (Spinner) findViewById(R.id.sp_ic_ant);
		String ant = null;
		if (antenna == 0) {
			ant = "1T1R";
		} else if (antenna == 1) {
			ant = "2T2R";
		} else if (antenna == 2) {
			ant = "3T3R";
		} else if (antenna == 3) {
			ant = "4T4R";
		}
		int pos = Arrays.asList(mAntList).indexOf(ant);
		if (pos >= 0)
			ant_sp.setSelection(pos);
	}

	/**
	 * Only the enabled state is set here. The Bluetooth box has no listener, and onPause reads its
	 * checked state.
	 */
	private void initBluetoothCheckBox(boolean enable) {
		CheckBox bt_cb = (CheckBox) findViewById(R.id.cb_ic_bt);
		bt_cb.setEnabled(enable);
	}

	private void updateBluetoothCheckBox(boolean isSupportBT) {
		CheckBox bt_cb = (CheckBox) findViewById(R.id.cb_ic_bt);
		bt_cb.setChecked(isSupportBT);
	}

	private void initNextButton() {
		Button next_btn = (Button) findViewById(R.id.btn_ic_next);
		next_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaving for RtkMainActivity triggers onPause on this screen, which publishes and
				// saves the current choices.
				startActivity(new Intent(RtkICActivity.this, RtkMainActivity.class));
			}
		});
	}

	private void initMPToggleButton(){
		final ToggleButton mp_init_btn = (ToggleButton) findViewById(R.id.mp_init_toggleButton);
		mp_init_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View V) {
				// Checked sets MANUAL_ENABLE_WIFI to true with blue text, and unchecked sets it to
				// false with black text. The two ifs cover each state.
				if (!mp_init_btn.isChecked()){
					ArticleActivity.MANUAL_ENABLE_WIFI = false;
					mp_init_btn.setTextColor(Color.BLACK);
				}
				if (mp_init_btn.isChecked()){
					ArticleActivity.MANUAL_ENABLE_WIFI = true;
					mp_init_btn.setTextColor(Color.BLUE);
				}
			}
		});
	}
}
