package com.welvano;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.welvano.main.RtwprivCmdParser;
import com.welvano.mptool.ArticleActivity;
import com.welvano.mptool.GetPSDFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Shared set-up of the tests: the app's shared state and the stand-in adapter in stubs/. */
public class TestSupport {
	/** The state folder of the stand-in adapter, named by the surefire run. */
	public static final File ADAPTER = new File(System.getenv("RTWPRIV_STATE"));

	/** Back to the state of a fresh start: ArticleActivity's statics and a new adapter. */
	public static void reset() {
		ArticleActivity.mICName = "";
		ArticleActivity.mSpatialStream = 1;
		ArticleActivity.mSupport5G = false;
		ArticleActivity.mSupportAC = false;
		ArticleActivity.mBandwidth = 1;
		ArticleActivity.mRfType = 1;
		ArticleActivity.mSupportBT = false;
		ArticleActivity.mNewPSD = false;
		ArticleActivity.mpsd_antenna = 1;
		ArticleActivity.MANUAL_ENABLE_WIFI = false;
		ArticleActivity.mWifiMgr = null;
		ArticleActivity.mWifiEnabled = false;
		delete(ADAPTER);
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children)
				delete(c);
		}
		f.delete();
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mp_settings", Context.MODE_PRIVATE);
	}

	/** MP mode up, as the MP tool's start leaves it: interface stored, mp_start sent, Wi-Fi on. */
	public static void startMpMode() {
		prefs().edit().putString("ifname", "wlan0").commit();
		adapter("mp_start");
		ArticleActivity.mWifiEnabled = true;
	}

	/** Sends a private command to the stand-in adapter, as the app does. */
	public static String adapter(String command) {
		return RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " wlan0 " + command);
	}

	/** The value of a 4-byte MAC/BB register of the stand-in adapter. */
	public static long register(String offset) {
		return GetPSDFragment.processReadRegCmd(adapter("read_reg dw," + offset));
	}

	/** Every command line the stand-in adapter got, one a line. */
	public static String commandLog() {
		try {
			return new String(Files.readAllBytes(new File(ADAPTER, "log").toPath()));
		} catch (Exception e) {
			return "";
		}
	}

	/** Waits until the adapter has had no command for longer than a poll takes. */
	public static void waitForQuietAdapter() {
		String before;
		do {
			before = commandLog();
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				break;
			}
		} while (!before.equals(commandLog()));
	}

	/** Runs the main looper until the condition holds, as background threads post to it. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Opens an article as the MP tool does. */
	public static ActivityController<ArticleActivity> openArticle(int index) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class);
		return Robolectric.buildActivity(ArticleActivity.class, intent.putExtra("artIndex", index)).setup();
	}
}
