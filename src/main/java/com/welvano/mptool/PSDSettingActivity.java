/*
 * Presents the PSD settings as spinners (antenna, channel, BT channel, bandwidth, points,
 * averaging, IQ path, corner), each restored by position index from the "mp_settings" preferences
 * when the screen is created. On pause, every spinner's selected position is saved back under the
 * same keys. If the interface name and WiFi checks pass, the points, averaging and IQ path
 * positions are also packed into a baseband register and the corner position into an RF register,
 * using read, modify and write shell commands built on RtwprivCmdParser. Preferences store
 * positions, not labels, so each list must keep its order.
 */
package com.welvano.mptool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.welvano.R;
import com.welvano.main.RtwprivCmdParser;

public class PSDSettingActivity extends Activity {
    public static final String TAG = "PSDSettingActivity";
    private SharedPreferences mPref;
    /**
     * Filled by the constructor; a label's index is both the stored "psd_ant" value and the RF
     * path passed to read_rf and write_rf.
     */
    private String[] mAntennaList = null;
    /**
     * Holds 79 labels, "0" to "78", filled by initBtChannelSpinner.
     */
    private String[] mBtChannelList = new String[79];
    /**
     * Read from the launching intent's "type" extra; a null value would throw at the equals call
     * in initBtChannelSpinner.
     */
    private String mType;

    /**
     * Reads ArticleActivity's static fields when the activity is instantiated, so they must be set
     * before launch. RF type 0 or 1 gives two antennas (S1, S0 for that IC name, otherwise A, B),
     * 2 gives three, and any other value gives four.
     */
    public PSDSettingActivity() {
        if(ArticleActivity.mRfType == 1 || ArticleActivity.mRfType == 0)
            if(ArticleActivity.mICName.equals("8723XX_Combo_N"))
                mAntennaList = new String[] {"S1", "S0"};
            else
                mAntennaList = new String[] {"A", "B"};
        else if(ArticleActivity.mRfType == 2)
            mAntennaList = new String[] {"A", "B", "C"};
        else
            mAntennaList = new String[] {"A", "B", "C", "D"};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.psd_setting);

        this.setTitle(R.string.psd_setting_title);

        // Must be assigned before the init calls below, since each one reads its saved position
        // from it.
        mPref = this.getSharedPreferences("mp_settings", Context.MODE_PRIVATE);

        Intent intent = getIntent();
        // Must be read before initBtChannelSpinner, which decides from it whether the BT channel
        // spinner is enabled.
        mType = intent.getStringExtra("type");
        initAntennaSpinner();
        initChannelSpinner();
        initBtChannelSpinner();
        initBandwidthSpinner();
        initPtsSpinner();
        initAvgSpinner();
        initIQPathSpinner();
        initCornerSpinner();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves selection indexes only; the hardware writes further down reuse the same local
        // positions.
        SharedPreferences.Editor editor = mPref.edit();

        Spinner ant_sp = (Spinner)findViewById(R.id.sp_psd_setting_ant);
        int ant = ant_sp.getSelectedItemPosition();
        editor.putInt("psd_ant", ant);

        Spinner channel_sp = (Spinner)findViewById(R.id.sp_psd_setting_channel);
        int channel = channel_sp.getSelectedItemPosition();
        editor.putInt("psd_channel", channel);

        Spinner bt_channel_sp = (Spinner)findViewById(R.id.sp_bt_channel);
        channel = bt_channel_sp.getSelectedItemPosition();
        editor.putInt("im_bt_channel", channel);

        Spinner bw_sp = (Spinner)findViewById(R.id.sp_psd_setting_bw);
        int bw = bw_sp.getSelectedItemPosition();
        editor.putInt("psd_bandwidth", bw);

        Spinner pts_sp = (Spinner)findViewById(R.id.sp_psd_setting_pts);
        int pts = pts_sp.getSelectedItemPosition();
        editor.putInt("psd_pts", pts);

        Spinner avg_sp = (Spinner)findViewById(R.id.sp_psd_setting_avg);
        int avg = avg_sp.getSelectedItemPosition();
        editor.putInt("psd_avg", avg);

        Spinner iqpath_sp = (Spinner)findViewById(R.id.sp_psd_setting_iqpath);
        int iqpath = iqpath_sp.getSelectedItemPosition();
        editor.putInt("psd_iqpath", iqpath);

        Spinner corner_sp = (Spinner)findViewById(R.id.sp_psd_setting_corner);
        int corner = corner_sp.getSelectedItemPosition();
        editor.putInt("psd_corner", corner);

        // commit writes synchronously, so the values are stored before the slower register
        // commands run.
        editor.commit();

        // read & write pts, avg, iqpath and corner setting
        String ifname = mPref.getString("ifname", "").trim();
        // Register writes happen only when both ArticleActivity checks pass; the preferences above
        // are saved either way.
        if(ArticleActivity.checkIfName(ifname, getCurrentFocus()) &&
           ArticleActivity.checkWiFi(getCurrentFocus())) {
            // Every command is the tool name, the interface and then the operation with its
            // arguments.
            String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
            long reg_value = 0;
            String cmd = "";
            String output =  "";
            // Non-AC chips use register 808, AC chips use 910; both use the same bit layout for
            // the three fields.
            if(!ArticleActivity.isSupportAC()) {
                cmd = prefix + "read_reg" + " dw,808";
                output = RtwprivCmdParser.runCmd(cmd);
                reg_value = GetPSDFragment.processReadRegCmd(output);
                // Each field is cleared and then ORed in: pts in bits 15-14, avg in bits 13-12,
                // iqpath in bits 11-10. Positions aren't masked, so each must be 0 to 3 to stay in
                // its field. Example: 0xFFFF with pts 3, avg 1 and iqpath 0 becomes 0xD3FF,
                // written as "d3ff".
                reg_value &= ~(0xc000);
                reg_value |= (pts << 14);
                reg_value &= ~(0x3000);
                reg_value |= (avg << 12);
                reg_value &= ~(0x0c00);
                reg_value |= (iqpath << 10);
                RtwprivCmdParser.runCmd(prefix + "write_reg" + " dw,808," + Long.toHexString(reg_value));
            } else {
                cmd = prefix + "read_reg" + " dw,910";
                output = RtwprivCmdParser.runCmd(cmd);
                reg_value = GetPSDFragment.processReadRegCmd(output);
                reg_value &= ~(0xc000);
                reg_value |= (pts << 14);
                reg_value &= ~(0x3000);
                reg_value |= (avg << 12);
                reg_value &= ~(0x0c00);
                reg_value |= (iqpath << 10);
                RtwprivCmdParser.runCmd(prefix + "write_reg" + " dw,910," + Long.toHexString(reg_value));
            }

            // Reads RF offset 00 on the path chosen by the antenna spinner position.
            cmd = prefix + "read_rf" + " "  + ant + ",00";
            output = RtwprivCmdParser.runCmd(cmd);
            reg_value = GetPSDFragment.processReadRegCmd(output);
            // 0xfdfff clears bit 13 and every bit above 19; corner goes into bit 13, so only
            // positions 0 and 1 fit. Example: 0x12345 with corner 0 gives 0x10345, and with corner
            // 1 it stays 0x12345.
            reg_value &= 0xfdfff;
            reg_value |= (corner << 13);
            RtwprivCmdParser.runCmd(prefix + "write_rf" + " "  + ant + ",00," + Long.toHexString(reg_value));
        }
    }

    private void initAntennaSpinner() {
        Spinner ant_sp = (Spinner)findViewById(R.id.sp_psd_setting_ant);

        // Labels depend on the RF type, so a position saved under another RF type may not match
        // this list.
        ArrayAdapter<String> ant_adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, mAntennaList);
        ant_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ant_sp.setAdapter(ant_adapter);

        int ant_num = mPref.getInt("psd_ant", 0);
        ant_sp.setSelection(ant_num);
    }

    private void initChannelSpinner() {
        Spinner channel_sp = (Spinner)findViewById(R.id.sp_psd_setting_channel);

        // The channel labels come from ArticleActivity; "psd_channel" stores an index into this
        // list.
        ArrayAdapter<String> channel_adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, ArticleActivity.getPSDChannelList());
        channel_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channel_sp.setAdapter(channel_adapter);

        int channel_num = mPref.getInt("psd_channel", 0);
        channel_sp.setSelection(channel_num);
    }

    private void initBtChannelSpinner(){
        // Rebuilt on each call; the labels are just the indexes, so the saved position equals the
        // channel number.
        for(int i = 0; i < mBtChannelList.length; i++) {
            mBtChannelList[i] = Integer.toString(i);
        }

        Spinner bt_channel_sp = (Spinner)findViewById(R.id.sp_bt_channel);
        ArrayAdapter<String> bt_channel_adapter = new ArrayAdapter<String>(getBaseContext(),
        android.R.layout.simple_spinner_item, mBtChannelList);
        bt_channel_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bt_channel_sp.setAdapter(bt_channel_adapter);

        int bt_channel = mPref.getInt("im_bt_channel", 0);
        bt_channel_sp.setSelection(bt_channel);

        // Disabled unless the type is "IsoMon", but onPause still saves its position.
        if(!mType.equals("IsoMon"))
            bt_channel_sp.setEnabled(false);
    }

    private void initBandwidthSpinner() {
        Spinner bw_sp = (Spinner)findViewById(R.id.sp_psd_setting_bw);

        ArrayAdapter<String> bw_adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, ArticleActivity.getBandwidthList());
        bw_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bw_sp.setAdapter(bw_adapter);

        int bw_num = mPref.getInt("psd_bandwidth", 0);
        bw_sp.setSelection(bw_num);
    }

    private void initPtsSpinner(){
        Spinner pts_sp = (Spinner)findViewById(R.id.sp_psd_setting_pts);

        ArrayAdapter<String> pts_adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, ArticleActivity.mPSDPtsList);
        pts_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pts_sp.setAdapter(pts_adapter);

        // With nothing saved, the last entry is the default; the same holds for averaging and IQ
        // path.
        int pts_num = mPref.getInt("psd_pts", (ArticleActivity.mPSDPtsList.length -1));
        pts_sp.setSelection(pts_num);
    }

    private void initAvgSpinner(){
        Spinner avg_sp = (Spinner)findViewById(R.id.sp_psd_setting_avg);

        ArrayAdapter<String> avg_adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, ArticleActivity.mPSDAvgList);
        avg_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        avg_sp.setAdapter(avg_adapter);

        int avg_num = mPref.getInt("psd_avg", (ArticleActivity.mPSDAvgList.length -1));
        avg_sp.setSelection(avg_num);
    }

    private void initIQPathSpinner(){
        Spinner iqpath_sp = (Spinner)findViewById(R.id.sp_psd_setting_iqpath);

        ArrayAdapter<String> iqpath_adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, ArticleActivity.mIQPathList);
        iqpath_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        iqpath_sp.setAdapter(iqpath_adapter);

        int iqpath_num = mPref.getInt("psd_iqpath", (ArticleActivity.mIQPathList.length -1));
        iqpath_sp.setSelection(iqpath_num);
    }

    private void initCornerSpinner() {
        Spinner corner_sp = (Spinner)findViewById(R.id.sp_psd_setting_corner);

        ArrayAdapter<String> corner_adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, ArticleActivity.mCornerList);
        corner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        corner_sp.setAdapter(corner_adapter);

        // Unlike points, averaging and IQ path, the corner defaults to the first entry.
        int corner_num = mPref.getInt("psd_corner", 0);
        corner_sp.setSelection(corner_num);
    }
}
