package com.welvano.mptool;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.welvano.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;

/**
 * Shows the article picked in the headline list (the "artIndex" extra: 0 Rx, 1 PSD, 2 IsoMon)
 * and holds the state that the chip screen and the MP tool share with the articles.
 */
public class ArticleActivity extends FragmentActivity {
	public final static String TAG = "ArticleActivity";

	// Chip features, set by RtkICActivity
	public static String mICName = "";
	public static int mSpatialStream = 1;
	public static boolean mSupport5G = false;
	public static boolean mSupportAC = false;
	/** Bandwidth code: 0 20MHz, 1 40MHz, 2 80MHz, 3 160MHz */
	public static int mBandwidth = 1;
	/** Antenna code: 0 1T1R, 1 2T2R, 2 3T3R, 3 4T4R */
	public static int mRfType = 1;
	public static boolean mSupportBT = false;
	public static boolean mNewPSD = false;
	public static int mpsd_antenna = 1;

	// MP mode, set by RtkICActivity and RtkMpToolActivity
	public static boolean MANUAL_ENABLE_WIFI = false;
	public static WifiManager mWifiMgr = null;
	public static boolean mWifiEnabled = false;
	/** How many one-second polls the MP start waits for a Wi-Fi state */
	public static final int MAX_TIMEOUT_COUNT = 10;

	/** Point counts, indexed by the 2-bit pts field; DrawThread reads as many bins as the label says */
	public static final String[] mPSDPtsList = {"128", "256", "512", "1024"};
	/** Labels of the 2-bit avg field */
	public static final String[] mPSDAvgList = {"0", "1", "2", "3"};
	/** Labels of the 2-bit iqpath field */
	public static final String[] mIQPathList = {"IQ path: 0", "IQ path: 1", "IQ path: 2", "IQ path: 3"};
	/** Labels of the 1-bit corner field */
	public static final String[] mCornerList = {"0", "1"};
	public static final String[] mAntennaList = {"A", "B", "C", "D"};

	private static final String[] mBandwidthNames = {"20MHz", "40MHz", "80MHz", "160MHz"};
	/** Channels usable at each bandwidth code, 20MHz channels and the centres of wider ones */
	private static final int[][] m24GChannels = {
		{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14},
		{3, 4, 5, 6, 7, 8, 9, 10, 11},
		{},
		{},
	};
	private static final int[][] m5GChannels = {
		{36, 40, 44, 48, 52, 56, 60, 64, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140, 144, 149, 153, 157, 161, 165},
		{38, 46, 54, 62, 102, 110, 118, 126, 134, 142, 151, 159},
		{42, 58, 106, 122, 138, 155},
		{50, 114},
	};

	/** For the checks' messages when the caller has no view */
	private static Context sAppContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sAppContext = getApplicationContext();

		int index = getIntent().getIntExtra("artIndex", 0);
		setTitle(getResources().getStringArray(R.array.headlines)[index]);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			Fragment article;
			if (index == 1)
				article = new GetPSDFragment();
			else if (index == 2)
				article = new IsoMonFragment();
			else
				article = new RxFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, article).commit();
		}
	}

	public static boolean isSupportAC() {
		return mSupportAC;
	}

	public static boolean isNewPSD() {
		return mNewPSD;
	}

	public static int getpsd_antenna() {
		return mpsd_antenna;
	}

	/** "20MHz" up to the chip's bandwidth, so a position is its bandwidth code */
	public static String[] getBandwidthList() {
		return Arrays.copyOf(mBandwidthNames, mBandwidth + 1);
	}

	/** Entries "<channel> - <centre frequency>MHz" for bandwidth code bw, 5 GHz when supported */
	public static String[] getChannelList(int bw) {
		ArrayList<Integer> channels = new ArrayList<Integer>();
		addChannels(channels, bw);
		return channelEntries(channels);
	}

	/** Every channel the chip can tune at any of its bandwidths, in channel order */
	public static String[] getPSDChannelList() {
		TreeSet<Integer> channels = new TreeSet<Integer>();
		for (int bw = 0; bw <= mBandwidth; bw++)
			addChannels(channels, bw);
		return channelEntries(channels);
	}

	private static void addChannels(Collection<Integer> channels, int bw) {
		for (int ch : m24GChannels[bw])
			channels.add(ch);
		if (mSupport5G) {
			for (int ch : m5GChannels[bw])
				channels.add(ch);
		}
	}

	private static String[] channelEntries(Collection<Integer> channels) {
		ArrayList<String> list = new ArrayList<String>();
		for (int ch : channels)
			list.add(channelEntry(ch));
		return list.toArray(new String[list.size()]);
	}

	private static String channelEntry(int ch) {
		int freq = (ch == 14) ? 2484 : (ch < 14) ? 2407 + 5 * ch : 5000 + 5 * ch;
		return ch + " - " + freq + "MHz";
	}

	/** False, with a message, when no interface name is known */
	public static boolean checkIfName(String ifname, View view) {
		if (ifname.length() > 0)
			return true;
		showMessage(view, R.string.no_wifi_interface);
		return false;
	}

	/** False, with a message, until the MP start has brought Wi-Fi up */
	public static boolean checkWiFi(View view) {
		if (mWifiEnabled)
			return true;
		showMessage(view, R.string.wifi_enable_failed);
		return false;
	}

	/** Callers may be off the UI thread, so the toast is posted to the main looper. */
	private static void showMessage(View view, final int resId) {
		final Context context = (view != null) ? view.getContext() : sAppContext;
		if (context == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
			}
		});
	}
}
