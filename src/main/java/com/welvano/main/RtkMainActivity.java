package com.welvano.main;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welvano.R;
import com.welvano.mptool.RtkMpToolActivity;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The main screen that Next on the chip screen opens. Its one button leads to the MP tool.
 */
public class RtkMainActivity extends Activity {
	public final static String TAG = "RtkMainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Button mp_btn = new Button(this);
		mp_btn.setText(R.string.btn_mp_tool);
		mp_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(RtkMainActivity.this, RtkMpToolActivity.class));
			}
		});
		setContentView(mp_btn);
	}

	/**
	 * The display name of the first interface whose name starts with "wlan", or "" while Wi-Fi is
	 * off or no such interface exists.
	 */
	public static String getWiFiDisplayName(WifiManager wifiMgr) {
		if (!wifiMgr.isWifiEnabled())
			return "";
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (nif.getName().startsWith("wlan"))
					return nif.getDisplayName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
