/*
 * Drives a power-spectrum chart for one radio path. On creation it clears three control bits
 * through RtwprivCmdParser register commands and reads antenna, corner, gain and averaging fields
 * into shared preferences, which onResume then loads back. Turning the toggle on queues a long
 * mp_setbt, bandwidth and channel sequence in mExecCmdList. StartProcessing runs that sequence on
 * a ProgressThread behind a progress dialog, and its "result" message, while the toggle is on,
 * makes mHandler set mRun and start a DrawThread. DrawThread polls mp_psd every half second
 * while mRun holds, and mHandler turns each hex sample into 20·log10 and redraws a single
 * achartengine line; onDestroy clears mRun and sets the bits again.
 */
package com.welvano.mptool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welvano.R;
import com.welvano.main.RtwprivCmdParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class IsoMonFragment extends Fragment {

    public static final String TAG = "IsoMonFragment";
    private View mSettingView;
    private SharedPreferences mPref;
    /**
     * Counter for saved chart images; the save button increments it before building the name, so
     * the first save after a reset writes psd_1.png, and starting a new run sets it back to 0.
     */
    private int mFigNum = 0;
    private ProgressDialog mPgrsDialog = null;

    /**
     * Filled from hardware in startPSD and from preferences in onResume; mAnt, mPts, mAvg, mIQPath
     * and mCorner are also used as indexes into ArticleActivity's label lists for the chart title,
     * so they must stay within those lists.
     */
    private int mAnt;
    private int mRxGain;
    private int mIQPath;
    private int mAvg;
    private int mCorner;
    private int mPts;
    private int mBW;
    private int mChannel;
    /**
     * Read from "im_bt_channel" and written into the setgen and trxparam commands as a hex string
     * padded to at least two digits.
     */
    private int mBtChannel;
    /**
     * Filled on the UI thread just before StartProcessing and then read by ProgressThread, which
     * runs the commands in list order.
     */
    private ArrayList<String> mExecCmdList = new ArrayList<String>();

    /**
     * Loop flag of DrawThread, read at the end of each pass, so a running loop finishes its
     * current pass before it stops. Set true by mHandler; cleared by the toggle, the settings
     * actions, onDestroy, three failed polls or a parse error.
     */
    private volatile boolean mRun = false;
    /**
     * 128 labels, one for each value of the 7-bit gain field, so a spinner position equals the
     * gain value written to the register.
     */
    private String mRxGainList[] = new String[128];
    private String mFileName = "psd.png";
    /**
     * Relative until initButtons prefixes it with the external storage directory.
     */
    private String mDirPath = "RealtekMP";

    /**
     * The one series and renderer currently on the chart; each new result removes them before
     * adding replacements, so only the latest curve is drawn.
     */
    private XYSeries mCurrentSeries;
    private XYSeriesRenderer mCurrentRenderer;
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
    private GraphicalView mChartView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mSettingView = inflater.inflate(R.layout.iso_mon, container, false);
        mPref = getActivity().getSharedPreferences("mp_settings", Context.MODE_PRIVATE);
        setHasOptionsMenu(true);

        // startPSD must run after inflation because its checks take mSettingView, and before
        // initRxGainSpinner so that the gain it reads from the register is already stored under
        // "psd_rxgain" when the spinner restores its selection.
        startPSD();
        initRxGainSpinner(mSettingView);
        initButtons(mSettingView);
        initGraphicalView(mSettingView);

        return mSettingView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.psd_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent myIntent;
        ToggleButton psd_tb;

        switch (item.getItemId()) {
        case R.id.psd_setting_menuitem:
            // Polling is stopped and the toggle unchecked before the settings screen opens, so
            // values are not changed under a running poll; onResume reloads them when this
            // fragment returns.
            mRun = false;
            psd_tb = (ToggleButton) mSettingView.findViewById(R.id.tb_psd_fig_onoff);
            psd_tb.setChecked(false);
            myIntent = new Intent(getActivity(), PSDSettingActivity.class);
            myIntent.putExtra("type", "IsoMon");
            startActivity(myIntent);

            break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        mAnt = mPref.getInt("psd_ant", 0);
        mBW = mPref.getInt("psd_bandwidth", 0);
        mChannel = mPref.getInt("psd_channel", 0);
        // The stored value is a position in the channel list, not a channel. The text before the
        // first " - " of that entry is parsed as the channel, e.g. an entry "36 - …" gives 36; an
        // entry whose prefix is not an integer throws NumberFormatException here.
        mChannel = Integer.parseInt(ArticleActivity.getPSDChannelList()[mChannel].split(" - ")[0]);
        mPts = mPref.getInt("psd_pts", 0);
        mAvg = mPref.getInt("psd_avg", 0);
        mIQPath = mPref.getInt("psd_iqpath", 0);
        mCorner = mPref.getInt("psd_corner", 0);
        // "psd_rxgain" is not reloaded here; mRxGain comes from the spinner and its listener.
        mBtChannel = mPref.getInt("im_bt_channel", 0);
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences.Editor editor = mPref.edit();
        Spinner rxgain_sp = (Spinner) mSettingView.findViewById(R.id.sp_psd_rxgain);

        // Because a label's index equals its gain value, the position is stored directly as the
        // gain that initRxGainSpinner restores.
        int rxgain = rxgain_sp.getSelectedItemPosition();
        editor.putInt("psd_rxgain", rxgain);

        editor.commit();
    }
    
    @Override
    public void onDestroy() {
        // Clearing mRun ends a running DrawThread after its current pass; stopPSD then sets the
        // control bits again.
        mRun = false;
        stopPSD();
        super.onDestroy();
    }
    
    private void initRxGainSpinner(View setting_view)
    {
        // Produces "0x0" through "0x7F"; e.g. i = 127 gives "0x7F", i = 10 gives "0xA".
        for(int i = 0; i < mRxGainList.length; i++)
            mRxGainList[i] = "0x" + Integer.toHexString(i).toUpperCase();

        Spinner rxgain_sp = (Spinner) setting_view.findViewById(R.id.sp_psd_rxgain);
        ArrayAdapter<String> rxgain_adapter =
            new  ArrayAdapter<String>(getActivity().getBaseContext(),
                                      android.R.layout.simple_spinner_item,
                                      mRxGainList);

        rxgain_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rxgain_sp.setAdapter(rxgain_adapter);

        // With no stored value the default is 128 / 2 = 64, shown as "0x40".
        mRxGain = mPref.getInt("psd_rxgain", mRxGainList.length/2);
        rxgain_sp.setSelection(mRxGain);

        rxgain_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                       int position, long id)
            {
                String ifname;
                String prefix;
                String cmd, output;
                long reg_value;
                int offset;

                mRxGain = position;
                ifname = mPref.getString("ifname", "").trim();
                // When the interface name or Wi-Fi check fails nothing is written, but the
                // selection is still kept in mRxGain.
                if (ArticleActivity.checkIfName(ifname, mSettingView) && ArticleActivity.checkWiFi(mSettingView)) {
                    // Gain registers are 8 bytes apart per path: mAnt 0 gives 0xC50, mAnt 1 gives
                    // 0xC58. Only the low 7 bits are replaced; e.g. a read of 0x12345678 with gain
                    // 0x20 becomes 0x12345600, then 0x12345620. The upper bits are written back
                    // exactly as the parse returned them.
                    offset = 8 * mAnt + 0xC50;
                    prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
                    cmd = prefix + "read_reg dw," + Integer.toHexString(offset);
                    output = RtwprivCmdParser.runCmd(cmd);
                    reg_value = GetPSDFragment.processReadRegCmd(output);
                    reg_value &= ~(0x7F);
                    reg_value |= mRxGain;
                    RtwprivCmdParser.runCmd(prefix + "write_reg dw," + Integer.toHexString(offset) + "," + Long.toHexString(reg_value));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    private void initButtons(View setting_view)
    {
        Button setting_btn = (Button) setting_view.findViewById(R.id.btn_psd_settings);
        setting_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent;
                ToggleButton psd_tb;

                // Same steps as the options menu item, so both entry points stop polling before
                // settings can change.
                mRun = false;
                psd_tb = (ToggleButton) mSettingView.findViewById(R.id.tb_psd_fig_onoff);
                psd_tb.setChecked(false);
                myIntent = new Intent(getActivity(), PSDSettingActivity.class);
                myIntent.putExtra("type", "IsoMon");
                startActivity(myIntent);
            }
        });

        final ToggleButton psd_tb = (ToggleButton) setting_view.findViewById(R.id.tb_psd_fig_onoff);
        psd_tb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button setting_btn = (Button) mSettingView.findViewById(R.id.btn_psd_settings);
                // The toggle's state is read after the click has flipped it, so unchecked means
                // the user just turned it off: mRun is cleared, settings are re-enabled and two
                // mp_setbt commands are run through StartProcessing.
                if(psd_tb.isChecked() == false) {
                    String ifname, prefix;

                    mRun = false;
                    setting_btn.setEnabled(true);

                    ifname = mPref.getString("ifname", "").trim();
                    if (ArticleActivity.checkIfName(ifname, mSettingView) && ArticleActivity.checkWiFi(mSettingView)) {
                        prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";

                        mExecCmdList.clear();
                        String cmd;

                        cmd = prefix + "mp_setbt testctrl,00";
                        mExecCmdList.add(cmd);
                        cmd = prefix + "mp_setbt getgen,01";
                        mExecCmdList.add(cmd);
                        StartProcessing();
                    }
                }
                else {
                    String ifname = mPref.getString("ifname", "").trim();
                    // If either check fails the click is undone by flipping the toggle back to
                    // unchecked, and nothing is queued.
                    if (!ArticleActivity.checkIfName(ifname, mSettingView)) {
                        psd_tb.setChecked(!psd_tb.isChecked());
                    } else if (!ArticleActivity.checkWiFi(mSettingView))
                        psd_tb.setChecked(!psd_tb.isChecked());
                    else{

                        String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";

                        mExecCmdList.clear();
                        // ProgressThread runs these commands in exactly this order and only
                        // concatenates their outputs without checking them, so a failing step does
                        // not stop the later ones.
                        String cmd = prefix + "write 2,948,0000";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt dlfw";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt getgen,00003f000000";
                        mExecCmdList.add(cmd);

                        StringBuilder sb = new StringBuilder();
                        sb.append(Integer.toHexString(mBtChannel));
                        // Pads to two hex digits: mBtChannel 5 gives "05", 39 gives "27"; a value
                        // above 255 gives three digits and lengthens every command that uses it.
                        if(sb.length() < 2) sb.insert(0, '0');

                        String hex = sb.toString();

                        cmd = prefix + "mp_setbt setgen,00003f000000" + hex + "000000";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt getgen,00012e000000";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt setgen,00012e000000000f0000";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt getgen,00012c000000";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt setgen,00012c00000000c00000";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt getgen,00012e000000";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt setgen,00012e00000008000000";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt getgen,00013c000000";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt setgen,00013c00000000100000";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt testmode,00";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt setgen,00010000000002000000";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt getgen,00013e000000";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt setgen,00013e00000010000000";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt getgen,00013e000000";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt setgen,00013e00000000000000";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt setgen,00010000000000000000";
                        mExecCmdList.add(cmd);

                        // The same padded channel string leads the trxparam payload.
                        cmd = prefix + "mp_setbt trxparam," + hex + "00000000010108e81fffff0300ff338b9e00000007";
                        mExecCmdList.add(cmd);


                        cmd = prefix + "mp_setbt testctrl,03";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_setbt getgen,01";
                        mExecCmdList.add(cmd);

                        // mBW is the stored preference value as is, so 0 gives "40M=0"; the chart
                        // title shows 0 as 20 MHz and any other value as 40 MHz.
                        cmd = prefix + "mp_bandwidth 40M=" + mBW + ",shortGI=0";
                        mExecCmdList.add(cmd);

                        cmd = prefix + "mp_channel " + mChannel;
                        mExecCmdList.add(cmd);

                        // Settings stay disabled while the run is on, and file numbering restarts,
                        // so the next save writes psd_1.png again and replaces any earlier file of
                        // that name.
                        setting_btn.setEnabled(false);
                        mFigNum = 0;
                        StartProcessing();
                    }
                }
            }
        });

        // Runs once per initButtons call, turning the relative name into a path under the external
        // storage directory.
        mDirPath = Environment.getExternalStorageDirectory().toString() + "/" + mDirPath;

        Button int_btn = (Button) setting_view.findViewById(R.id.btn_save);
        int_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The counter advances before the storage checks, so a failed save still uses up a
                // number.
                mFigNum++;
                mFileName = "psd_" + mFigNum + ".png";
                if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
                    File dir = new File(mDirPath);
                    // mkdir's result is ignored; if the directory cannot be made, the
                    // FileOutputStream below throws FileNotFoundException, which is shown in a
                    // toast.
                    dir.mkdir();

                    File ext_file = new File(mDirPath, mFileName);

                    try {
                        OutputStream outStream = new FileOutputStream(ext_file);
                        Bitmap bm = mChartView.toBitmap();
                        // PNG is lossless, so the quality argument has no effect on the output.
                        bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                        outStream.flush();
                        outStream.close();
                        Toast.makeText(mSettingView.getContext(), "Save to \""
                                + mDirPath + "/" + mFileName + "\"", Toast.LENGTH_LONG).show();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(mSettingView.getContext(), e.toString(), Toast.LENGTH_LONG).show();

                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(mSettingView.getContext(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                }

                // The image is always also written to the app's internal files directory, whether
                // or not the external copy succeeded, so a fully successful save shows two toasts.
                File int_file = new File(mSettingView.getContext().getFilesDir(), mFileName);
                try {
                    OutputStream outStream = new FileOutputStream(int_file);
                    Bitmap bm = mChartView.toBitmap();
                    bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    outStream.flush();
                    outStream.close();
                    Toast.makeText(mSettingView.getContext(), "Save to \""
                            + mSettingView.getContext().getFilesDir() + "/" + mFileName + "\"", Toast.LENGTH_LONG).show();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(mSettingView.getContext(), e.toString(), Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(mSettingView.getContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * True only for a read-only mount; any other state, including unmounted, returns false.
     */
    private static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState))
            return true;

        return false;
    }

    /**
     * True only when the state is fully mounted, so together with the read-only check a save needs
     * writable external storage.
     */
    private static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
            return true;

        return false;
    }

    private void initGraphicalView(View setting_view)
    {
        /*Initial the renderer*/
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(Color.argb(100, 50, 50, 50));
        mRenderer.setAxisTitleTextSize(16);
        mRenderer.setChartTitleTextSize(20);
        mRenderer.setLabelsTextSize(15);
        mRenderer.setMargins(new int[] { 0, 20, 0, 20 });
        mRenderer.setPointSize(10);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setPanEnabled(false, false);
        mRenderer.setChartTitle("PSD Dist.");
        mRenderer.setXTitle("Bandwidth");
        mRenderer.setYTitle("");
        // The x range −20..20 matches the offset −20 and span 40 that mHandler uses to place
        // points, and the y range 0..80 covers 20·log10 of sample values up to 10000.
        mRenderer.setXAxisMin(-20);
        mRenderer.setXAxisMax(20);
        mRenderer.setYAxisMin(0);
        mRenderer.setYAxisMax(80);

        /* Initial the View */
        mChartView = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
        // mChartView is kept for repaint in mHandler and for bitmap export by the save button.
        LinearLayout layout = (LinearLayout) setting_view.findViewById(R.id.chart);
        layout.addView(mChartView);
    }

    private void startPSD()
    {
        // On a failed interface or Wi-Fi check nothing is read or stored, and the fields keep
        // their defaults of 0 until onResume loads preferences.
        String ifname = mPref.getString("ifname", "").trim();
        if (ArticleActivity.checkIfName(ifname, mSettingView) && ArticleActivity.checkWiFi(mSettingView))
        {
            String prefix;
            String cmd, output;
            long reg_value;
            int offset;

            prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
            /* Clear bit 0 of 0xC70 */
            cmd = prefix + "read_reg dw,C70";
            output = RtwprivCmdParser.runCmd(cmd);
            // processReadRegCmd returns 0 for output it cannot parse, so a failed read leads to
            // writing 0 to the whole register.
            reg_value = processReadRegCmd(output) & (~0x01);
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,C70," + Long.toHexString(reg_value));

            output = RtwprivCmdParser.runCmd(prefix + "read_reg dw,C7C");
            // Clears bit 20 (0x100000) of 0xC7C with the same read, mask and write.
            reg_value = processReadRegCmd(output) & (~ 0x100000);
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,C7C," + Long.toHexString(reg_value));

            output = RtwprivCmdParser.runCmd(prefix + "read_reg dw,800");
            // Clears bit 24 (0x1000000) of 0x800 the same way.
            reg_value = processReadRegCmd(output) & (~ 0x1000000);
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,800," + Long.toHexString(reg_value));

            /* Read Antenna */
            output = RtwprivCmdParser.runCmd(prefix + "read_reg dw,804");
            reg_value = processReadRegCmd(output);
            // Bits 4–5 of 0x804 give a path index 0..3; e.g. a value with 0x20 in those bits gives
            // 0x20 >> 4 = 2.
            mAnt = (int)((0x30 & reg_value) >> 4);

            /* Read Corner */
            output = RtwprivCmdParser.runCmd(prefix + "read_rf " + mAnt + ",00");
            // The RF read takes the path just found, so it must follow the antenna read; bit 13
            // gives a corner value of 0 or 1.
            reg_value = processReadRegCmd(output);
            mCorner = (int)((0x2000 & reg_value) >> 13);

            /* Read RxGain */
            offset = mAnt * 8 + 0xC50;
            // Same offset formula as the spinner listener, so the gain is read from the register
            // that the spinner later writes.
            output = RtwprivCmdParser.runCmd(prefix + "read_reg dw," + Integer.toHexString(offset));
            reg_value = processReadRegCmd(output);
            mRxGain = (int)(0x7F & reg_value);

            /* Read IQPath AVG PTS*/
            output = RtwprivCmdParser.runCmd(prefix + "read_reg dw,808");
            reg_value = processReadRegCmd(output);
            // Three 2-bit fields share 0x808; e.g. 0x5400 gives IQPath (0x400 >> 10) = 1, AVG
            // (0x1000 >> 12) = 1 and PTS (0x4000 >> 14) = 1.
            mIQPath = (int)((0xC00 & reg_value) >> 10);
            mAvg = (int)((0x3000 & reg_value) >> 12);
            mPts = (int)((0xC000 & reg_value) >> 14);

            // Stored so that onResume, which runs after onCreateView, loads the same values, and
            // so the spinner restores this gain.
            SharedPreferences.Editor editor = mPref.edit();
            editor.putInt("psd_ant", mAnt);
            editor.putInt("psd_corner", mCorner);
            editor.putInt("psd_rxgain", mRxGain);
            editor.putInt("psd_iqpath", mIQPath);
            editor.putInt("psd_avg", mAvg);
            editor.putInt("psd_pts", mPts);
            editor.commit();
        }
    }

    private void stopPSD()
    {
        String ifname = mPref.getString("ifname", "").trim();
        // With a failed check nothing is written and the bits stay as startPSD left them.
        if (ArticleActivity.checkIfName(ifname, mSettingView) && ArticleActivity.checkWiFi(mSettingView))
        {
            String prefix;
            String cmd, output;
            long reg_value;

            prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
            /* Restore the bits cleared in startPSD() */
            cmd = prefix + "read_reg dw,C70";
            output = RtwprivCmdParser.runCmd(cmd);
            // The three bits are set to 1 whatever their value was before startPSD cleared them.
            reg_value = processReadRegCmd(output) | (0x01);
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,C70," + Long.toHexString(reg_value));

            output = RtwprivCmdParser.runCmd(prefix + "read_reg dw,C7C");
            reg_value = processReadRegCmd(output) | (0x100000);
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,C7C," + Long.toHexString(reg_value));

            output = RtwprivCmdParser.runCmd(prefix + "read_reg dw,800");
            reg_value = processReadRegCmd(output) | (0x1000000);
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,800," + Long.toHexString(reg_value));

            output = RtwprivCmdParser.runCmd(prefix + "read_reg dw,808");
            // Also clears bit 22 (0x400000) of 0x808, a bit startPSD does not touch.
            reg_value = processReadRegCmd(output) & (~0x400000);
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,808," + Long.toHexString(reg_value));
        }
    }

    /**
     * Turns the driver's text reply into a number; it is static and takes no state, so the spinner
     * path can use the same parse from another class.
     */
    public static long processReadRegCmd(String cmd)
    {
        int j;
        long result = 0;
        String[] regValues;
        String valueStr ="";

        try {
            int start_reg = cmd.indexOf("read_reg:");
            int start_rf = cmd.indexOf("read_rf:");
            // Output with neither marker leaves the result at 0.
            if (start_reg == -1 && start_rf == -1) {
            } else {
                int start;
                // Parsing starts just past the marker, whose lengths are 9 for "read_reg:" and 8
                // for "read_rf:"; "read_reg:" wins when both appear.
                if(start_reg != -1)
                    start = start_reg + 9;
                else
                    start = start_rf + 8;

                // The value is expected as space-separated decimal bytes after the marker, with
                // the first one most significant.
                regValues = cmd.substring(start).trim().split(" ");
                for (j=0; j<regValues.length; j++) {

                    int value = Integer.parseInt(regValues[j]);
                    String hex = Integer.toHexString(value).toUpperCase();
                    // Each byte becomes two hex digits; e.g. "read_reg: 18 52 86 120" gives "12",
                    // "34", "56", "78" and the result 0x12345678. A number above 255 adds three
                    // digits and shifts every later byte.
                    if (hex.length() == 1) {
                        hex = "0" + hex;
                    }
                    valueStr += hex;
                }
                // More than 16 hex digits, an empty token from two spaces in a row, or nothing
                // after the marker throw NumberFormatException, which is logged and leaves 0. A
                // null reply throws NullPointerException, which is not caught.
                result = Long.parseLong(valueStr, 16);
            }
        }
        catch(NumberFormatException e) {
            Log.e(TAG, "NumberFormatException!!!");
        }

        return result;
    }

    public void StartProcessing() {
        // Any dialog still showing is closed first so that only one is ever referenced by
        // mPgrsDialog.
        if (mPgrsDialog != null) {
            mPgrsDialog.dismiss();
        }
        // Indeterminate and not cancelable, so the dialog stays until ProgressThread's finally
        // block dismisses it.
        mPgrsDialog = ProgressDialog
                .show(
                      mSettingView.getContext(),
                      mSettingView.getContext()
                              .getString(
                                         R.string.dialog_processing_title),
                      mSettingView.getContext()
                              .getString(
                                         R.string.dialog_processing_content),
                      true, false);
        new Thread(new ProgressThread(mHandler)).start();
    }

    /**
     * Created with no Looper argument, so it runs on the thread that constructs the fragment;
     * which branch is taken depends only on which key the message's Bundle carries.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            String output = msg.getData().getString("result");
            if (output != null) {
                // Every finished command batch lands here; only the start's batch, run while the
                // toggle is checked, starts polling, so the stop's batch leaves it off.
                if (((ToggleButton) mSettingView.findViewById(R.id.tb_psd_fig_onoff)).isChecked()) {
                    mRun = true;
                    new Thread(new DrawThread(mHandler)).start();
                }
            }
            else if(msg.getData().getString("mp_query_failed") != null) {
                Toast.makeText(mSettingView.getContext(),
                        R.string.psd_no_data, Toast.LENGTH_LONG).show();
            }
            else {
                output = msg.getData().getString("mp_query_result");
                if (output != null) {
                    try {
                        String[] inFFT = output.split(" ");
                        List<Double> outFFT = new ArrayList<Double>();
                        List<Integer> yValueList = new ArrayList<Integer>();
                        for(int i = 0; i < inFFT.length; i++) {
                            // Tokens that are not pure hex, such as labels or empty pieces between
                            // spaces, are skipped rather than counted.
                            if (inFFT[i].length() == 0 || !inFFT[i].matches("^[0-9A-Fa-f]+$"))
                                continue;

                            int temp = Integer.parseInt(inFFT[i], 16);
                            Double yValue = 0.0;
                            // Zero maps to 0.0 since log of 0 is undefined; e.g. 0x64 = 100 gives
                            // 40 and 0x3E8 = 1000 gives 60.
                            if (temp > 0) {
                                yValue = 20 * (Math.log(temp) / Math.log(10));
                            }
                            outFFT.add(yValue);
                            yValueList.add(temp);
                        }

                        if(mCurrentSeries != null)
                            mDataset.removeSeries(mCurrentSeries);

                        XYSeries series = new XYSeries("PSD Data");

                        int len;
                        double xMax = 40.0, xOffset = -20.0;
                        double xUnit;

                        len = outFFT.size();
                        // Points are plotted only when the sample count equals the selected PTS
                        // label; otherwise an empty series replaces the old one and the chart goes
                        // blank. For 128 samples xUnit = 40 / 127, so i = 0 falls at −20 and i =
                        // 127 at +20.
                        if (len == Integer.parseInt(ArticleActivity.mPSDPtsList[mPts])) {
                            xUnit = xMax/(len - 1);
                            for (int i  = 0; i < len; i++) {
                                series.add(i * xUnit + xOffset, outFFT.get(i));
                            }
                        }

                        mCurrentSeries = series;
                        mDataset.addSeries(mCurrentSeries);

                        if(mCurrentRenderer != null)
                            mRenderer.removeSeriesRenderer(mCurrentRenderer);

                        XYSeriesRenderer r = new XYSeriesRenderer();
                        r.setColor(Color.BLUE);
                        r.setPointStyle(PointStyle.POINT);
                        r.setFillPoints(true);

                        mCurrentRenderer = r;
                        mRenderer.addSeriesRenderer(mCurrentRenderer);
                        // The indexes read in startPSD and onResume pick the labels here, so any
                        // out-of-range index throws into the catch below.
                        mRenderer.setChartTitle("Ant: " + ArticleActivity.mAntennaList[mAnt]
                                + ", CH: " + mChannel + ", BW: " + (mBW == 0 ? "20 MHz" : "40 MHz")
                                + ", PTS: " + ArticleActivity.mPSDPtsList[mPts]
                                + ", AVG: " + ArticleActivity.mPSDAvgList[mAvg]
                                + ", " + ArticleActivity.mIQPathList[mIQPath]
                                + ", Corner: " + ArticleActivity.mCornerList[mCorner]);
                        mChartView.repaint();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        // Any parse or plot error clears mRun, so DrawThread stops after its
                        // current pass.
                        mRun = false;
                    }
                }
            }
        }
    };

    /**
     * Runs the queued commands off the UI thread and reports back to mHandler with one "result"
     * message.
     */
    private class ProgressThread implements Runnable {
        Handler mHdlr;

        ProgressThread(Handler h) {
            mHdlr = h;
        }

        public void run() {
            synchronized (this) {
                Message msg;
                Bundle b;
                String output = "";

                try {
                    for (int i = 0; i < mExecCmdList.size(); i++) {
                        // Outputs are concatenated in list order; the handler only checks that the
                        // string is non-null and never reads its content.
                        output += RtwprivCmdParser.runCmd(mExecCmdList.get(i));
                    }

                    // currentThreadTimeMillis is the running time of this thread, not wall-clock
                    // time, and the sleep makes up the gap between that value and 1000 ms.
                    long time_diff = SystemClock.currentThreadTimeMillis();
                    if (time_diff < 1000) {
                        try {
                            Thread.sleep(1000 - time_diff);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    msg = mHdlr.obtainMessage();
                    b = new Bundle();
                    b.putString("result", output);
                    msg.setData(b);
                    mHdlr.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mPgrsDialog.dismiss();
                }
            }
        }
    }

    /**
     * Polls PSD data until mRun is cleared, posting either the text or a failure notice to
     * mHandler.
     */
    private class DrawThread implements Runnable {
        Handler mHdlr;

        DrawThread(Handler h) {
            mHdlr = h;
        }

        public void run() {
            synchronized (this) {
                String prefix;
                String ifname = mPref.getString("ifname", "").trim();
                // When the name check fails the thread returns without sending anything, so
                // nothing is drawn and mRun keeps its value.
                if (ArticleActivity.checkIfName(ifname, mSettingView)) {
                    int failNum = 0;
                    ArrayList<String> outList = new ArrayList<String>();
                    prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " mp_psd";
                    // A do-while loop, so at least one poll is made even if mRun was cleared
                    // between the message and this thread starting.
                    do {
                        try {
                            String temp, temp1;

                            // The PTS index chooses the range arguments: index 0 or any value not
                            // listed takes one range, 1 takes one, 2 takes two and 3 takes four,
                            // each with its own command.
                            switch(mPts) {
                            default:
                                temp = RtwprivCmdParser.runCmd(prefix
                                        + " pts=" + ArticleActivity.mPSDPtsList[mPts]
                                        + ",start=64,stop=192");
                                outList.add(temp);
                                break;
                            case 1:
                                temp = RtwprivCmdParser.runCmd(prefix
                                        + " pts=" + ArticleActivity.mPSDPtsList[mPts]
                                        + ",start=128,stop=384");
                                outList.add(temp);
                                break;
                            case 2:
                                temp = RtwprivCmdParser.runCmd(prefix
                                        + " pts=" + ArticleActivity.mPSDPtsList[mPts]
                                        + ",start=256,stop=512");
                                outList.add(temp);
                                temp1 = RtwprivCmdParser.runCmd(prefix
                                        + " pts=" + ArticleActivity.mPSDPtsList[mPts]
                                        + ",start=512,stop=768");
                                outList.add(temp1);
                                break;
                            case 3:
                                temp = RtwprivCmdParser.runCmd(prefix
                                        + " pts=" + ArticleActivity.mPSDPtsList[mPts]
                                        + ",start=512,stop=768");
                                outList.add(temp);
                                temp1 = RtwprivCmdParser.runCmd(prefix
                                        + " pts=" + ArticleActivity.mPSDPtsList[mPts]
                                        + ",start=768,stop=1024");
                                outList.add(temp1);
                                temp1 = RtwprivCmdParser.runCmd(prefix
                                        + " pts=" + ArticleActivity.mPSDPtsList[mPts]
                                        + ",start=1024,stop=1280");
                                outList.add(temp1);
                                temp1 = RtwprivCmdParser.runCmd(prefix
                                        + " pts=" + ArticleActivity.mPSDPtsList[mPts]
                                        + ",start=1280,stop=1536");
                                outList.add(temp1);
                                break;
                            }

                            String result = "";
                            for (int i = 0; i < outList.size(); i++) {
                                String output = outList.get(i);
                                // indexOf gives −1 when the marker is missing, making start 6, so
                                // start <= 6 catches a missing marker.
                                int start = output.indexOf("mp_psd:") + 7;
                                if (start <= 6 || start > output.length()) {
                                    // The pass stops at the first reply without the marker, and a
                                    // good reply resets the count, so failNum counts consecutive
                                    // failing passes; for one or two of them nothing is sent and
                                    // the loop retries.
                                    failNum++;
                                    break;
                                } else {
                                    failNum = 0;
                                }

                                result += output.substring(start, output.length());
                            }

                            Message msg;
                            Bundle b;
                            if (failNum == 0) {
                                // Newlines become spaces so the handler's split on spaces
                                // separates values that were printed on different lines.
                                result = result.replace('\n', ' ');
                                msg = mHdlr.obtainMessage();
                                b = new Bundle();
                                b.putString("mp_query_result", result);
                                msg.setData(b);
                                mHdlr.sendMessage(msg);
                            } else if (failNum >= 3) {
                                msg = mHdlr.obtainMessage();
                                b = new Bundle();
                                b.putString("mp_query_failed", "failed");
                                msg.setData(b);
                                mHdlr.sendMessage(msg);
                                mRun = false;
                            }
                            
                            // Sets a 500 ms pace between polls; an interrupt here is caught below
                            // and the loop continues while mRun holds.
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Cleared so each pass concatenates only its own replies.
                        outList.clear();
                    } while (mRun);
                }
            }
        }
    }
}
