package com.welvano.mptool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.welvano.R;
import com.welvano.main.RtkMainActivity;
import com.welvano.main.RtwprivCmdParser;

public class RtkMpToolActivity extends FragmentActivity 
	implements HeadlinesFragment.OnHeadlineSelectedListener 
{
	private final static String TAG = "RtkMpToolActivity";
	// Article index
	int mArtIndex = 0;
	HeadlinesFragment mHeadlinesFragment;
	private ProgressDialog mPgrsDialog = null;
	private SharedPreferences mPref;
	
	/**
	 * Created on the UI thread, so progress-dialog text and toasts from ProgressThread are applied
	 * here. A message carries either "wifi_disable_result" or "wifi_enable_result". The disable
	 * key is checked first.
	 */
	final Handler handler = new Handler() 
	{
        @Override
        public void handleMessage(Message msg) 
        {
            String output;
            output = msg.getData().getString("wifi_disable_result");
			if(output != null)
			{
				if(output.contentEquals("ok"))
				{
					// A successful disable only moves the dialog on to the enabling step. It does
					// not mean MP mode is ready.
					mPgrsDialog.setMessage(getApplicationContext().getString(R.string.toast_wifi_enabling));	
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.wifi_enable_failed, Toast.LENGTH_LONG).show();		
				}
			}
			else
			{
				// Handle wifi enable result
				output = msg.getData().getString("wifi_enable_result");
				if(output != null)
				{
					// "ok" is sent only after mp_start has run. "mp" means mp_start is about to be
					// sent.
					if(output.contentEquals("ok"))
					{
						Toast.makeText(getApplicationContext(), R.string.toast_wifi_enabled, Toast.LENGTH_LONG).show();
					}
					else if(output.contentEquals("mp"))
					{
						mPgrsDialog.setMessage(getApplicationContext().getString(R.string.toast_mp_starting));
					}
					// Check wlan interface
					else if(output.contentEquals("noWlan"))
					{
						mPgrsDialog.setMessage(getApplicationContext().getString(R.string.no_wifi_interface));
						Toast.makeText(getApplicationContext(), R.string.no_wifi_interface, Toast.LENGTH_LONG).show();
					}
					else			
					{
						Toast.makeText(getApplicationContext(), R.string.wifi_enable_failed, Toast.LENGTH_LONG).show();	
					}
				}
			}
        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mp_main_layout);				
		
		mPref = getApplicationContext().getSharedPreferences("mp_settings", 
																Context.MODE_PRIVATE);
																
		if(ArticleActivity.mWifiMgr == null)
			ArticleActivity.mWifiMgr = (WifiManager)getBaseContext().getSystemService(Context.WIFI_SERVICE);
	
		String ifname = mPref.getString("ifname", "").trim();
		
        // The dialog cannot be cancelled and is closed by ProgressThread on each exit path, or by onDestroy.
        // The stored interface name is appended to the initial message.
        mPgrsDialog = ProgressDialog.show(RtkMpToolActivity.this, 
        								  getString(R.string.dialog_processing_title), 
        								  getString(R.string.toast_wifi_enabling).concat(ifname), 
        								  true, 
        								  false);						
		// Started before the headline listener is attached. Selections made while the dialog is up
		// are gated by mWifiEnabled.
		new Thread(new ProgressThread(handler)).start();	

		// Get the headline fragment
		mHeadlinesFragment = (HeadlinesFragment)getSupportFragmentManager().
									 findFragmentById(R.id.headlines);
		mHeadlinesFragment.setOnHeadlineSelectedListener(this);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onDestroy()
	{
		// The start thread may still run; its own later dismiss of the closed dialog does nothing.
		mPgrsDialog.dismiss();
		super.onDestroy();
	}

	private class ProgressThread extends Thread 
	{			
		Handler mHandler;
		
		ProgressThread(Handler h)
		{
			mHandler = h;
		}

		public void run()
		{
			int retry = 0;
			int timeout_count = 0;
			String ifname = mPref.getString("ifname", "").trim();
			
			// Stop to return to Normal Mode
			if(ifname.length() > 0)
			{
				// Already get the wlan interface name, that means MP mode is running
				// We need to send mp_stop command
				RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " " + ifname + " mp_stop");
			}
			
			// Check wlan interface, up to 3 times 
			for(retry = 0; retry < 3; ++retry)
			{
				ifname = RtkMainActivity.getWiFiDisplayName(ArticleActivity.mWifiMgr);
				
				if(ifname.length() > 0)
					break;
				
				try 
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}					
			}
			
			// Check wlan interface
			if(ifname.equalsIgnoreCase(""))
			{
				// Do not have wlan interface
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				
				// Inform UI thread that MP mode cannot be enabled due to wlan0 cannot be found
				b.putString("wifi_enable_result", "noWlan");
				msg.setData(b);
				mHandler.sendMessage(msg);
				ArticleActivity.mWifiEnabled = false;
				
				// NoWlan, we will show a prompt toast about NO_WLAN
				try 
				{
					// Holds the dialog for 1 s so the "no interface" message shown through the
					// handler is visible before dismissal.
					Thread.sleep(1000);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				
				// We need to dismiss progress dialog here
				mPgrsDialog.dismiss();	
			}			
			else
			{
				// Do have wlan interface, start Wifi Mode Enable Process
				if (ArticleActivity.MANUAL_ENABLE_WIFI == false)
				{
					// Disable Wifi
					ArticleActivity.mWifiMgr.setWifiEnabled(false);	
					// Polling Wifi state
					while(ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_DISABLED)
					{
						try 
						{
							Thread.sleep(1000);
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}					
												
						timeout_count++;
						if(timeout_count == ArticleActivity.MAX_TIMEOUT_COUNT)
							break;
					}
					
					if(ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_DISABLED)
					{
						// Wifi disable fails, inform UI thread not to do MP start
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("wifi_disable_result", "fail");
						msg.setData(b);
						mHandler.sendMessage(msg);
						// Dismiss dialog
						mPgrsDialog.dismiss();	
						return;
					}
					else
					{
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("wifi_disable_result", "ok");
						msg.setData(b);
						mHandler.sendMessage(msg);
						ArticleActivity.mWifiEnabled = false;
					}
				
					// The enable poll below reuses the same counter, so it must start again from
					// zero.
					timeout_count = 0;
					
					// Enable Wifi
					ArticleActivity.mWifiMgr.setWifiEnabled(true);	
					// Polling Wifi state
					while(ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
					{
						try 
						{
							Thread.sleep(1000);
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}					
												
						timeout_count++;
						if(timeout_count == ArticleActivity.MAX_TIMEOUT_COUNT)
							break;
					}
					
					if(ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
					{
						// Wifi enable fails, inform UI thread not to do MP start
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("wifi_enable_result", "fail");
						msg.setData(b);
						mHandler.sendMessage(msg);
						
						// Clear the stored interface name, it means wlan enable fail
						SharedPreferences.Editor editor = mPref.edit();
						editor.putString("ifname", "");
						editor.commit();
						
						ArticleActivity.mWifiEnabled = false;
						
						// Dismiss dialog
						mPgrsDialog.dismiss();	
						return;		
					}
					else
					{
						// Wait until wlan iface show up, up to 3 times
						for(retry = 0; retry < 3; ++retry)
						{
							ifname = RtkMainActivity.getWiFiDisplayName(ArticleActivity.mWifiMgr);
							
							if(ifname.length() > 0)
								break;
							
							try 
							{
								Thread.sleep(1000);
							}
							catch (InterruptedException e) 
							{
								e.printStackTrace();
							}					
						}
					
						// Check wlan interface
						if(ifname.equalsIgnoreCase(""))
						{
							// Enabling Wifi fails, inform UI thread to prompt warning toast
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putString("wifi_enable_result", "noWlan");
							msg.setData(b);
							mHandler.sendMessage(msg);
							ArticleActivity.mWifiEnabled = false;
							
							try 
							{
								Thread.sleep(1000);
							} 
							catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
							
							// Dismiss dialog
							mPgrsDialog.dismiss();	
							return;		
						}
						
						if(ifname.length() == 0)
						{
							// Enabling Wifi fails, inform UI thread to prompt warning toast
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putString("wifi_enable_result", "fail");
							msg.setData(b);
							mHandler.sendMessage(msg);
							ArticleActivity.mWifiEnabled = false;
							
							// Dismiss dialog
							mPgrsDialog.dismiss();	
							return;
						}
					}
				}
				else
				{
					// Manually enable Wifi
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					// Reports a successful disable so the dialog moves on the same way as the
					// automatic path. The interface name is then fixed to "wlan0".
					b.putString("wifi_disable_result", "ok");
					msg.setData(b);
					mHandler.sendMessage(msg);
					ArticleActivity.mWifiEnabled = false;
					
					ifname = "wlan0";
				}
				
				// Wlan interface may be changed, we need to change the iface field
				SharedPreferences.Editor editor = mPref.edit();
				editor.putString("ifname", ifname);
				editor.commit();
				
				
				// After Wifi enabling
				// Inform UI thread to indicate MP mode is starting now
				Message msg1 = mHandler.obtainMessage();
				Bundle b1 = new Bundle();
				b1.putString("wifi_enable_result", "mp");
				msg1.setData(b1);
				mHandler.sendMessage(msg1);
				
				// Wait before entering MP mode
				try 
				{
					// Gives the driver 5 s after WiFi comes up before MP commands are sent.
					Thread.sleep(5000);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				
				// Send mp_start to start mp test
				String cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";			
		    	RtwprivCmdParser.runCmd(cmd + "mp_start");
				
				try 
				{
					Thread.sleep(1000);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				
				Message msg12 = mHandler.obtainMessage();
				Bundle b12 = new Bundle();
				b12.putString("wifi_enable_result", "ok");
				msg12.setData(b12);
				mHandler.sendMessage(msg12);
				// This is the only place mWifiEnabled becomes true. onHeadlineSelected relies on
				// it.
				ArticleActivity.mWifiEnabled = true;
				
				// Dismiss dialog
				mPgrsDialog.dismiss();	
			}
		}
	}	// Class ProgressThread
	
	@Override
	public void onHeadlineSelected(int index) 
	{
		// Do not let users enter other pages if MP mode is not set up yet
		// EXCEPTION:
		// CONFIG page is able to enter even if Wifi is not enabled 
		if(ArticleActivity.mWifiEnabled == false && index != 5)
			Toast.makeText(getApplicationContext(), R.string.wifi_enable_failed, Toast.LENGTH_LONG).show();		
		else
		{
			// Open the selected article
			mArtIndex = index;
			Intent i = new Intent(this, ArticleActivity.class);
            // ArticleActivity reads the article from "artIndex", the same key saved in
            // onSaveInstanceState.
            i.putExtra("artIndex", index);
            startActivity(i);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("artIndex", mArtIndex);
		super.onSaveInstanceState(outState);
	}
}
