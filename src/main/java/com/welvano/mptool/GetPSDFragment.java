/*
 * Drives a wireless driver's measurement mode through text commands sent with
 * RtwprivCmdParser.runCmd, reads register values back, and plots the returned power spectrum as a
 * line chart. On creation, startPSD changes register bits, reads the current measurement settings
 * from hardware and stores them in shared preferences, which onResume then loads back into the
 * fields. Turning the plot toggle on queues bandwidth, channel and antenna commands for
 * ProgressThread; its "result" message makes mHandler start DrawThread, which polls "mp_psd" every
 * 500 ms while mRun is true and posts the text back to mHandler to convert to dB and draw. mRun is
 * the shared stop flag; onDestroy clears it and calls stopPSD, which sets back most of the bits
 * startPSD changed.
 */
package com.welvano.mptool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GetPSDFragment extends Fragment {
    public static final String TAG = "GetPSDFragment";
    private GraphicalView mChartView;
    private XYSeries mCurrentSeries;
    private XYSeriesRenderer mCurrentRenderer;
    /**
     * Most of these are loaded from preferences in onResume and read from hardware in startPSD;
     * mAnt, mPts, mAvg, mIQPath and mCorner are indexes into ArticleActivity's lists, while
     * mChannel holds the parsed channel number rather than a list index.
     */
    private int mChannel, mPts, mAvg, mBW, mIQPath, mCorner, mAnt, mRxGain, mRfGain;
    private int mFigNum = 0;
    /**
     * Shown by StartProcessing and dismissed from ProgressThread's finally block; any dialog still
     * showing is dismissed before a new one replaces it.
     */
    private ProgressDialog mPgrsDialog = null;
    /**
     * Rebuilt on the UI thread each time the plot toggle is turned on and read by ProgressThread
     * in list order, so bandwidth is set before channel and antenna.
     */
    private ArrayList<String> mExecCmdList = new ArrayList<String>();
    /**
     * Volatile because the UI thread writes it while DrawThread's loop reads it; it becomes true
     * only when ProgressThread's "result" message reaches mHandler.
     */
    private volatile boolean mRun = false;
    private View mSettingView;
    private SharedPreferences mPref;
    /**
     * Filled in initRxGainSpinner with the labels "0x0" to "0x7F", so a spinner position equals
     * the 7-bit gain value written under mask 0x7F.
     */
    private String[] mRxGainList = new String[128];
    
    private String mFileName = "psd.png";
    /**
     * initButtons replaces this folder name with a path under the external storage root.
     */
    private String mDirPath = "RealtekMP";
    
    /**
     * Holds at most one series at a time, because mHandler removes mCurrentSeries before adding
     * the new one.
     */
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    /**
     * Kept in step with mDataset: mHandler swaps mCurrentRenderer whenever it swaps the series, so
     * both hold one entry at the same index.
     */
    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

    /**
     * startPSD runs first because it reads the current gain from hardware and stores it as
     * "psd_rxgain", which initRxGainSpinner then selects. It runs before onResume, so mAnt is
     * read from the stored settings first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mSettingView = inflater.inflate(R.layout.psd, container, false);
        mPref = getActivity().getSharedPreferences("mp_settings", Context.MODE_PRIVATE);
        setHasOptionsMenu(true);
        
        mAnt = mPref.getInt("psd_ant", 0);
        startPSD();
        initRxGainSpinner(mSettingView);
        initButtons(mSettingView);
        // Builds the chart last; the view keeps mDataset and mRenderer, so later changes show up
        // when mHandler calls repaint.
        initGraphicalView(mSettingView);
        
        return mSettingView;
    }

    /**
     * Called only because onCreateView calls setHasOptionsMenu(true); the inflated menu supplies
     * psd_setting_menuitem, which onOptionsItemSelected handles.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.psd_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.psd_setting_menuitem:
            {
                // Polling stops first: clearing mRun ends DrawThread after its current pass, and
                // setChecked does not fire the toggle's click listener, so the stop has to be done
                // here.
                mRun = false;
                ToggleButton psd_tb = (ToggleButton)mSettingView.findViewById(R.id.tb_psd_fig_onoff);
                psd_tb.setChecked(false);
                
                Intent myIntent = new Intent(getActivity(), PSDSettingActivity.class);
                myIntent.putExtra("type", "PSD");
                startActivity(myIntent);
                break;
            }
        }
        // Returns true for every item, so the selection is treated as handled even for ids other
        // than the settings item.
        return true;    
    }  
    
    @Override
    public void onResume() {
        super.onResume();
        // Runs again after PSDSettingActivity closes, so values chosen there apply to the next
        // plot start.
        mAnt = mPref.getInt("psd_ant", 0);
        mBW = mPref.getInt("psd_bandwidth", 0);
        mChannel = mPref.getInt("psd_channel", 0);
        // The stored value is an index into the channel list; the text before " - " in that entry
        // is parsed as the channel number, e.g. an entry starting "36 - " gives 36. A non-numeric
        // prefix or an index past the list's end throws here.
        mChannel = Integer.parseInt(ArticleActivity.getPSDChannelList()[mChannel].split(" - ")[0]);

        // These replace the hardware values startPSD read; because startPSD also stored them, the
        // two agree unless the settings screen changed them.
        mPts =  mPref.getInt("psd_pts", 0);
        mAvg =  mPref.getInt("psd_avg", 0);
        mIQPath =  mPref.getInt("psd_iqpath", 0);
        mCorner =  mPref.getInt("psd_corner", 0);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = mPref.edit();
        Spinner rxgain_sp = (Spinner)mSettingView.findViewById(R.id.sp_psd_rxgain);
        // Saves the spinner position as the gain; on the next creation startPSD overwrites this
        // key with the hardware value unless its interface or Wi-Fi check fails first.
        int rxgain = rxgain_sp.getSelectedItemPosition();
        editor.putInt("psd_rxgain", rxgain);
        editor.commit();
    }

    @Override
    public void onDestroy() {
        // Clearing mRun lets DrawThread leave its loop after its current pass; stopPSD then writes
        // the register bits back.
        mRun = false;
        stopPSD();
        super.onDestroy();
    }
    
    private void initRxGainSpinner(View setting_view){
        for(int i = 0; i < mRxGainList.length; i++){
            // Each label is the position in uppercase hex, e.g. 10 becomes "0xA" and 127 becomes
            // "0x7F".
            mRxGainList[i] = "0x" + Integer.toHexString(i).toUpperCase();
        }
        
        final Spinner rxgain_sp = (Spinner)setting_view.findViewById(R.id.sp_psd_rxgain);
        ArrayAdapter<String> rxgain_adapter = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_spinner_item, mRxGainList);
        rxgain_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rxgain_sp.setAdapter(rxgain_adapter);
        // With no stored value the default position is 128 / 2 = 64, shown as "0x40".
        mRxGain = mPref.getInt("psd_rxgain", mRxGainList.length / 2);
        rxgain_sp.setSelection(mRxGain);
        rxgain_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id){
                // The position is used directly as the gain because labels and positions match; it
                // is stored even when the checks below stop before any register is written.
                mRxGain = position;

                String ifname = mPref.getString("ifname", "").trim();
                
                if(!ArticleActivity.checkIfName(ifname, mSettingView)){
                    return;
                }

                if(!ArticleActivity.checkWiFi(mSettingView)){                   
                    return;
                }

                String reg = "";
                String prefix = RtwprivCmdParser.CMD_NAME+ " " + ifname + " ";

                long reg_value = 0;
                String output = "";
                long mask = 0;
                
                // The non-AC path handles antenna 0 and 1 only, using mask and register pairs for
                // those two values; the AC path below covers antennas 0 to 3.
                if (!ArticleActivity.isSupportAC()) {
                    switch(mAnt) {
                        case 0:
                            // The int literal is widened to long with sign extension, so this mask
                            // also keeps every bit above 31; it clears bits 20-21 for antenna 0
                            // and bits 22-23 for antenna 1.
                            mask = 0xFFCFFFFF;
                            break;
                        case 1:
                            mask = 0xFF3FFFFF;
                            break;
                    }

                    // Read-modify-write: the register is read, the bits are cleared, and the
                    // result is written back as hex, so no other bit of 0x88C changes.
                    output = RtwprivCmdParser.runCmd(prefix + "read_reg dw,88C");
                    reg_value = processReadRegCmd(output);
                    reg_value &= mask;
                    RtwprivCmdParser.runCmd(prefix + "write_reg dw,88C," +  Long.toHexString(reg_value) );
                    
                    switch(mAnt) {
                        case 0:
                            reg = "C50";
                            break;
                        case 1:
                            reg = "C58";
                            break;
                    }

                    reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_reg dw," + reg));
                    // Keeps every bit except the low 7 and puts the gain there, e.g. 0x12345
                    // becomes 0x12300 and, with gain 0x20, is written as 0x12320.
                    reg_value = reg_value & 0xFFFFFF80;
                    reg_value = reg_value | mRxGain;
                    RtwprivCmdParser.runCmd(prefix + "write_reg dw," + reg + "," + Long.toHexString(reg_value) );

                    // The same bits cleared before the gain write are set again here, so the gain
                    // is written while they are clear and they are restored afterwards.
                    switch(mAnt) {
                        case 0:
                            mask = 0x00300000;
                            break;
                        case 1:
                            mask = 0x00C00000;
                            break;
                    }
                    
                    output = RtwprivCmdParser.runCmd(prefix + "read_reg dw,88C");
                    reg_value = processReadRegCmd(output);
                    reg_value |= mask;
                    RtwprivCmdParser.runCmd(prefix + "write_reg dw,88C," +  Long.toHexString(reg_value) );
                } else {
                    switch(mAnt) {
                        case 0:
                            reg = "C00";
                            break;
                        case 1:
                            reg = "E00";
                            break;
                        case 2:
                            reg = "1800";
                            break;
                        case 3:
                            reg = "1A00";
                            break;
                    }
                    
                    output = RtwprivCmdParser.runCmd(prefix + "read_reg dw," + reg);
                    reg_value = processReadRegCmd(output);
                    // Sets the low two bits of the path's base register before the gain write; the
                    // third switch below clears them again, so the order set, write gain, clear
                    // must stay together.
                    reg_value |= 3;
                    RtwprivCmdParser.runCmd(prefix + "write_reg dw," + reg + "," + Long.toHexString(reg_value) );
                    
                    switch(mAnt) {
                        case 0:
                            reg = "C50";
                            break;
                        case 1:
                            reg = "E50";
                            break;
                        case 2:
                            reg = "1850";
                            break;
                        case 3:
                            reg = "1A50";
                            break;
                    }

                    reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_reg dw," + reg));
                    // Same low-7-bit replacement as the non-AC path, on the per-antenna register
                    // chosen just above.
                    reg_value = reg_value & 0xFFFFFF80;
                    reg_value = reg_value | mRxGain;
                    RtwprivCmdParser.runCmd(prefix + "write_reg dw," + reg + "," + Long.toHexString(reg_value) );
                    
                    switch(mAnt) {
                        case 0:
                            reg = "C00";
                            break;
                        case 1:
                            reg = "E00";
                            break;
                        case 2:
                            reg = "1800";
                            break;
                        case 3:
                            reg = "1A00";
                            break;
                    }
                    
                    reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_reg dw," + reg));
                    reg_value &= ~3;
                    RtwprivCmdParser.runCmd(prefix + "write_reg dw," + reg + "," + Long.toHexString(reg_value) );
                }
                
                // Reads RF register 0x00 of path mAnt after the write and keeps bits 5-12, e.g.
                // 0x1A40 & 0x1FE0 = 0x1A40, shifted right by 5 gives 210.
                reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_rf " + mAnt + ",00"));
                mRfGain = (int)((reg_value & 0x1fe0) >> 5);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }
    
    private void initButtons(View setting_view){
        Button setting_btn = (Button)setting_view.findViewById(R.id.btn_psd_settings);
        setting_btn.setOnClickListener(new View.OnClickListener(){
            // Does the same as the settings menu item: it stops polling and unchecks the toggle
            // before opening the settings screen.
            public void onClick(View v) {
                mRun = false;
                ToggleButton psd_tb = (ToggleButton)mSettingView.findViewById(R.id.tb_psd_fig_onoff);
                psd_tb.setChecked(false);
                
                Intent myIntent = new Intent(getActivity(), PSDSettingActivity.class);
                myIntent.putExtra("type", "PSD");
                startActivity(myIntent);
            }
        });
        
        final ToggleButton psd_tb = (ToggleButton)setting_view.findViewById(R.id.tb_psd_fig_onoff);
        psd_tb.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Button setting_btn = (Button)mSettingView.findViewById(R.id.btn_psd_settings);
                // By the time onClick runs the toggle has already switched, so isChecked gives the
                // new state.
                if(psd_tb.isChecked()){
                    String ifname = mPref.getString("ifname", "").trim();
                    
                    if(!ArticleActivity.checkIfName(ifname, mSettingView)){
                        // Turns the toggle back to its state before the click when the
                        // interface-name check fails, so the button does not show a plot that
                        // never started.
                        psd_tb.setChecked(psd_tb.isChecked() ? false : true);
                        return;
                    }
                    
                    if(!ArticleActivity.checkWiFi(mSettingView)){                   
                        psd_tb.setChecked(psd_tb.isChecked() ? false : true);
                        return;
                    }
                    String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";

                    String cmd;
                    // Cleared so commands queued by an earlier start are not run again.
                    mExecCmdList.clear();
                    // set bandwidth, channel and rx antenna before querying PSD
                    cmd = prefix + "mp_bandwidth " +  "40M=" + mBW + ",shortGI=0";
                    // The stored bandwidth index is sent unchanged as the value after "40M=".
                    mExecCmdList.add(cmd);
                    
                    cmd = prefix + "mp_channel " +  mChannel;
                    mExecCmdList.add(cmd);
                    // Antennas 0 to 3 map to a to d; any other value falls back to a.
                    if (mAnt == 0) {
                        cmd = prefix + "mp_ant_rx a";
                    } else if (mAnt == 1) {
                        cmd = prefix + "mp_ant_rx b";
                    } else if (mAnt == 2) {
                        cmd = prefix + "mp_ant_rx c";
                    } else if ((mAnt == 3)) {
                        cmd = prefix + "mp_ant_rx d";
                    } else {
                        cmd = prefix + "mp_ant_rx a";
                    }
                    mExecCmdList.add(cmd);
                    
                    // Settings stay disabled while plotting so stored values cannot change under a
                    // running poll; turning the toggle off enables them again.
                    setting_btn.setEnabled(false);
                    mFigNum = 0;
                    // The antenna field is written before the queued commands run; polling itself
                    // starts only when ProgressThread's message reaches mHandler.
                    updatePSDAntennaPath();
                    StartProcessing();
                }else{
                    // DrawThread notices this only after its current pass, which includes a 500 ms
                    // sleep.
                    mRun = false;
                    setting_btn.setEnabled(true);
                }
            }
        });
        
        final ToggleButton psd_tb_ant = (ToggleButton)setting_view.findViewById(R.id.tb_psd_rfpath_mainaux);
        psd_tb_ant.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                String ifname = mPref.getString("ifname", "").trim();      
                if(!ArticleActivity.checkIfName(ifname, mSettingView)){
                    psd_tb_ant.setChecked(psd_tb_ant.isChecked() ? false : true);
                    return;
                }
                
                if(!ArticleActivity.checkWiFi(mSettingView)){                   
                    psd_tb_ant.setChecked(psd_tb_ant.isChecked() ? false : true);
                    return;
                }
                
                String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
                // Checked selects RF path 0 and unchecked selects path 1; on a failed check the
                // toggle is flipped back before any command runs.
                if(psd_tb_ant.isChecked()){
                    RtwprivCmdParser.runCmd(prefix + "mp_setrfpath 0");
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "set RF AUX PATH 0", Toast.LENGTH_LONG);
                    toast.show();
                }else{
                    RtwprivCmdParser.runCmd(prefix + "mp_setrfpath 1");
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "set RF MAIN PATH 1", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
        
        mDirPath = Environment.getExternalStorageDirectory().toString()+"/"+mDirPath;
        
        Button int_btn = (Button)setting_view.findViewById(R.id.btn_save);
        int_btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                try {
                    StringBuilder output = new StringBuilder("\n");
                    Set<Map.Entry<Double, Double>> series;

                    // Takes the points with x from -40 to 40, which covers both the ±20 and ±40
                    // axis ranges; before the first plot mCurrentSeries is null, and the exception
                    // is caught below and shown in a toast.
                    series = mCurrentSeries.getRange(-40, 40, 0).entrySet();
                    
                    Iterator<Map.Entry<Double, Double>> iterator = series.iterator();
                    while (iterator.hasNext()){
                        Map.Entry<Double, Double> xy = iterator.next();
                        // Each point becomes one line, e.g. "-20.0000 MHz: 42.1442 dB".
                        output.append(String.format("%.4f", xy.getKey()) + " MHz: " + String.format("%.4f", xy.getValue()) + " dB\n");
                    }
                    
                    // Written to the app's internal files directory; FileOutputStream replaces any
                    // earlier psd.txt on each save.
                    File f = new File(mSettingView.getContext().getFilesDir(), "psd.txt");
                    
                    FileOutputStream s = new FileOutputStream(f);
                    
                    s.write(output.toString().getBytes());
                    s.flush();
                    s.close();
                    Toast.makeText(mSettingView.getContext(), "PSD data is saved!", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mSettingView.getContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    
    /**
     * True only for the MEDIA_MOUNTED_READ_ONLY state; a read-write mount returns false.
     */
    private static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            return true;
        }
        return false;
    }
    /**
     * True only when storage is mounted read-write; the read-only state returns false.
     */
    private static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return true;
        }
        return false;
    }
    
    private void initGraphicalView(View setting_view){
        mRenderer.setApplyBackgroundColor(true);
        // Semi-transparent dark gray, with alpha 100 of 255.
        mRenderer.setBackgroundColor(Color.argb(100, 50, 50, 50));
        mRenderer.setAxisTitleTextSize(16);
        mRenderer.setChartTitleTextSize(20);
        mRenderer.setLabelsTextSize(15);
        // Margins are given as top, left, bottom, right, so only the sides get 20 pixels.
        int[] margins = {0,20,0,20};
        mRenderer.setMargins(margins);
        mRenderer.setPointSize(10);
        mRenderer.setZoomButtonsVisible(false);
        // With panning off and the zoom buttons hidden, the visible window stays at the fixed axis
        // ranges set below.
        mRenderer.setPanEnabled(false,false);

        mRenderer.setChartTitle("PSD Dist.");
        mRenderer.setXTitle("Bandwidth");
        mRenderer.setYTitle("");

        // These ranges match the x mapping in mHandler: a 40 MHz span centered on 0 for non-AC and
        // an 80 MHz span for AC.
        if (!ArticleActivity.isSupportAC()) {
            mRenderer.setXAxisMin(-20);
            mRenderer.setXAxisMax(20);
        } else {
            mRenderer.setXAxisMin(-40);
            mRenderer.setXAxisMax(40);
        }
        
        // The y range is fixed at 0-80 dB, which is 20·log10 of a sample up to 10000.
        mRenderer.setYAxisMin(0);
        mRenderer.setYAxisMax(80);

        // A click within 10 pixels of a point selects it, and the listener below shows that
        // point's x and y in a toast.
        mRenderer.setClickEnabled(true);
        mRenderer.setSelectableBuffer(10);

        mChartView = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
        mChartView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
                if (seriesSelection != null) {
                    Toast.makeText(mSettingView.getContext(), String.format("%.4f", seriesSelection.getXValue()) + " MHz\n" + String.format("%.4f", seriesSelection.getValue()) + " dB", Toast.LENGTH_LONG).show();
                }
            }
        });

        LinearLayout layout = (LinearLayout) setting_view.findViewById(R.id.chart);
        layout.addView(mChartView);
    }
    
    private void startPSD() {
        // Selects the register set by chip family; stopPSD uses the same test, so start and stop
        // always act on the same family.
        if (!ArticleActivity.isSupportAC()) {
            startPSDNoAC();
        } else {
            startPSDAC();
        }
    }

    private void startPSDNoAC() {
        String ifname = mPref.getString("ifname", "").trim();
        
        if(!ArticleActivity.checkIfName(ifname, mSettingView)){
            return;
        }
        
        if(!ArticleActivity.checkWiFi(mSettingView)){                   
            return;
        }
        
        String reg = "";
        String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";

        long mask = 0;
        String cmd;
        // mRfType 0 sets bits 20-21 of 0x88C; any other value sets bits 20-23.
        if (ArticleActivity.mRfType == 0) {
            mask = 0x00300000;
        } else {
            mask = 0x00F00000;
        }

        cmd = prefix + "read_reg dw,88C";
        String output = RtwprivCmdParser.runCmd(cmd);
        long reg_value = processReadRegCmd(output);
        reg_value |= mask;
        RtwprivCmdParser.runCmd(prefix + "write_reg dw,88C," +  Long.toHexString(reg_value) );

        // Clears bit 24 of 0x800; stopPSDNoAC sets it again.
        reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_reg dw,800"));
        reg_value = reg_value & 0xFEFFFFFF;
        cmd = prefix + "write_reg dw,800," + Long.toHexString(reg_value);
        RtwprivCmdParser.runCmd(cmd);

        // Only antennas a and b are handled in this non-AC path.
        if (mAnt == 0) {
            cmd = prefix + "mp_ant_rx a";
        } else if (mAnt == 1) {
            cmd = prefix + "mp_ant_rx b";
        }
        RtwprivCmdParser.runCmd(cmd);

        // Register 0x808 holds three 2-bit fields: bits 10-11 give mIQPath, 12-13 give mAvg and
        // 14-15 give mPts, e.g. 0x5400 gives 1, 1 and 1.
        reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_reg dw,808"));
        mIQPath = (int)((reg_value & 0xc00) >> 10);
        mAvg = (int)((reg_value & 0x3000) >> 12);
        mPts = (int)((reg_value & 0xc000) >> 14);

        // The antenna select field is written before the gain register is read, so the read
        // applies to the chosen antenna.
        updatePSDAntennaPath();

        switch(mAnt) {
            case 0:
                reg = "C50";
                break;
            case 1:
                reg = "C58";
                break;
        }

        reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_reg dw," + reg));
        // The low 7 bits are the gain value and also the spinner position initRxGainSpinner
        // selects.
        mRxGain = (int)(reg_value & 0x7F);
        
        reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_rf " + mAnt + ",00"));
        // RF register 0x00 gives the corner flag from bit 13 and the RF gain from bits 5-12.
        mCorner = (int)((reg_value & 0x2000) >> 13);
        mRfGain = (int)((reg_value & 0x1fe0) >> 5);
        
        // Stores the hardware values so the spinner and onResume pick them up; psd_ant is written
        // back unchanged from the value onCreateView loaded.
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt("psd_ant", mAnt);
        editor.putInt("psd_corner", mCorner);
        editor.putInt("psd_rxgain", mRxGain);
        editor.putInt("psd_iqpath", mIQPath);
        editor.putInt("psd_avg", mAvg);
        editor.putInt("psd_pts", mPts);

        editor.commit();
    }
    
    private void startPSDAC() {
        String ifname = mPref.getString("ifname", "").trim();
        
        if(!ArticleActivity.checkIfName(ifname, mSettingView)){
            return;
        }
        
        if(!ArticleActivity.checkWiFi(mSettingView)){
            return;
        }
        
        String reg = "";
        String prefix = RtwprivCmdParser.CMD_NAME+ " " + ifname + " ";
        String cmd;
        String output;
        long reg_value;

        // The blocks are cumulative: each higher mRfType clears the low two bits of one more
        // register, C00, E00, 1800 and 1A00 in turn. Because the conditions nest, C00 is cleared
        // again in every later block; clearing twice gives the same value. For example, mRfType 2
        // leaves 1A00 untouched, and a negative value skips every block.
        if (ArticleActivity.mRfType >= 0) {
            cmd = prefix + "read_reg dw,C00";
            output = RtwprivCmdParser.runCmd(cmd);
            reg_value = processReadRegCmd(output);
            reg_value &= ~3;
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,C00," +  Long.toHexString(reg_value) );
        }

        if (ArticleActivity.mRfType >= 1) {
            cmd = prefix + "read_reg dw,C00";
            output = RtwprivCmdParser.runCmd(cmd);
            reg_value = processReadRegCmd(output);
            reg_value &= ~3;
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,C00," +  Long.toHexString(reg_value) );
            
            reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_reg dw,E00"));
            reg_value &= ~3;
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,E00," +  Long.toHexString(reg_value) );
        }

        if (ArticleActivity.mRfType >= 2) {
            cmd = prefix + "read_reg dw,C00";
            output = RtwprivCmdParser.runCmd(cmd);
            reg_value = processReadRegCmd(output);
            reg_value &= ~3;
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,C00," +  Long.toHexString(reg_value) );
            
            reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_reg dw,E00"));
            reg_value &= ~3;
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,E00," +  Long.toHexString(reg_value) );
            
            reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_reg dw,1800"));
            reg_value &= ~3;
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,1800," +  Long.toHexString(reg_value) );
        }

        if (ArticleActivity.mRfType >= 3) {
            cmd = prefix + "read_reg dw,C00";
            output = RtwprivCmdParser.runCmd(cmd);
            reg_value = processReadRegCmd(output);
            reg_value &= ~3;
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,C00," +  Long.toHexString(reg_value) );
            
            reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_reg dw,E00"));
            reg_value &= ~3;
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,E00," +  Long.toHexString(reg_value) );
            
            reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_reg dw,1800"));
            reg_value &= ~3;
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,1800," +  Long.toHexString(reg_value) );
            
            reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_reg dw,1A00"));
            reg_value &= ~3;
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,1A00," +  Long.toHexString(reg_value) );
        }

        cmd = prefix + "read_reg dw,808";
        output = RtwprivCmdParser.runCmd(cmd);
        reg_value = processReadRegCmd(output);
        // Clears bit 28 of 0x808; stopPSDAC sets it again.
        reg_value &= 0xEFFFFFFF;
        RtwprivCmdParser.runCmd(prefix + "write_reg dw,808," +  Long.toHexString(reg_value));

        if (mAnt == 0) {
            cmd = prefix + "mp_ant_rx a";
        } else if (mAnt == 1 ) {
            cmd = prefix + "mp_ant_rx b";
        } else if (mAnt == 2) {
            cmd = prefix + "mp_ant_rx c";
        } else if (mAnt == 3) {
            cmd = prefix + "mp_ant_rx d";
        } else {
            cmd = prefix + "mp_ant_rx a";
        }
        RtwprivCmdParser.runCmd(cmd);

        // Same field layout as the non-AC path, but read from 0x910.
        reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_reg dw,910"));
        mIQPath = (int)((reg_value & 0xc00) >> 10);
        mAvg = (int)((reg_value & 0x3000) >> 12);
        mPts = (int)((reg_value & 0xc000) >> 14);

        updatePSDAntennaPath();

        // Gain registers for paths 0 to 3; the low 7 bits become mRxGain as in the non-AC path.
        switch(mAnt) {
            case 0:
                reg = "C50";
                break;
            case 1:
                reg = "E50";
                break;
            case 2:
                reg = "1850";
                break;
            case 3:
                reg = "1A50";
                break;
        }
        
        reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_reg dw," + reg));
        mRxGain = (int)(reg_value & 0x7F);
        
        reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_rf " + mAnt + ",00"));
        mCorner = (int)((reg_value & 0x2000) >> 13);
        mRfGain = (int)((reg_value & 0x1fe0) >> 5);
        
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt("psd_ant", mAnt);
        editor.putInt("psd_corner", mCorner);
        editor.putInt("psd_rxgain", mRxGain);
        editor.putInt("psd_iqpath", mIQPath);
        editor.putInt("psd_avg", mAvg);
        editor.putInt("psd_pts", mPts);

        editor.commit();
    }

    private void stopPSD(){
        if (!ArticleActivity.isSupportAC()) {
            stopPSDNoAC();
        } else {
            stopPSDAC();
        }
    }

    private void stopPSDNoAC() {
        String ifname = mPref.getString("ifname", "").trim();

        if(!ArticleActivity.checkIfName(ifname, mSettingView)){
            return;
        }
        
        if(!ArticleActivity.checkWiFi(mSettingView)){
            return;
        }

        String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";

        long mask = 0;
        String cmd;
        // Each mask clears exactly the bits startPSDNoAC set for the same mRfType: bits 20-21 or
        // bits 20-23.
        if (ArticleActivity.mRfType == 0) {
            mask = 0xFFCFFFFF;
        } else {
            mask = 0xFF0FFFFF;
        }

        cmd = prefix + "read_reg dw,88C";
        String output = RtwprivCmdParser.runCmd(cmd);
        long reg_value = processReadRegCmd(output);
        reg_value &= mask;
        RtwprivCmdParser.runCmd(prefix + "write_reg dw,88C," +  Long.toHexString(reg_value));

        reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_reg dw,800"));
        // Sets bit 24 of 0x800 again.
        reg_value = reg_value | 0x01000000;
        RtwprivCmdParser.runCmd(prefix + "write_reg dw,800," + Long.toHexString(reg_value));

        reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_reg dw,808"));
        // Clears bit 22 of 0x808; startPSDNoAC does not set this bit.
        reg_value = reg_value & 0xFFBFFFFF;
        RtwprivCmdParser.runCmd(prefix + "write_reg dw,808," + Long.toHexString(reg_value));
    }

    private void stopPSDAC() {
        String ifname = mPref.getString("ifname", "").trim();

        if(!ArticleActivity.checkIfName(ifname, mSettingView)){
            return;
        }
        
        if(!ArticleActivity.checkWiFi(mSettingView)){
            return;
        }
        
        String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
        String cmd;
        String output;
        long reg_value;

        // Unlike startPSDAC, each block touches only its own register once, setting its low two
        // bits again.
        if (ArticleActivity.mRfType >= 0) {
            cmd = prefix + "read_reg dw,C00";
            output = RtwprivCmdParser.runCmd(cmd);
            reg_value = processReadRegCmd(output);
            reg_value |= 3;
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,C00," +  Long.toHexString(reg_value) );
        }

        if (ArticleActivity.mRfType >= 1) {
            cmd = prefix + "read_reg dw,E00";
            output = RtwprivCmdParser.runCmd(cmd);
            reg_value = processReadRegCmd(output);
            reg_value |= 3;
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,E00," +  Long.toHexString(reg_value) );
        }

        if (ArticleActivity.mRfType >= 2) {
            cmd = prefix + "read_reg dw,1800";
            output = RtwprivCmdParser.runCmd(cmd);
            reg_value = processReadRegCmd(output);
            reg_value |= 3;
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,1800," +  Long.toHexString(reg_value) );
        }

        if (ArticleActivity.mRfType >= 3) {
            cmd = prefix + "read_reg dw,1A00";
            output = RtwprivCmdParser.runCmd(cmd);
            reg_value = processReadRegCmd(output);
            reg_value |= 3;
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,1A00," +  Long.toHexString(reg_value) );
        }

        cmd = prefix + "read_reg dw,808";
        output = RtwprivCmdParser.runCmd(cmd);
        reg_value = processReadRegCmd(output);
        // Sets bit 28 of 0x808 again.
        reg_value |= 0x10000000;
        RtwprivCmdParser.runCmd(prefix + "write_reg dw,808," +  Long.toHexString(reg_value));

        reg_value = processReadRegCmd(RtwprivCmdParser.runCmd(prefix + "read_reg dw,910"));
        // Clears bit 22 of 0x910.
        reg_value = reg_value & 0xFFBFFFFF;
        RtwprivCmdParser.runCmd(prefix + "write_reg dw,910," + Long.toHexString(reg_value));
    }
    
    /**
     * Turns the decimal byte list after "read_reg:" or "read_rf:" into one number. Each byte
     * becomes two hex digits, joined in order with the first as the most significant, e.g.
     * "read_reg: 1 35 255" gives "01","23","FF" = 0x0123FF. Returns 0 when neither marker is
     * present or parsing fails.
     */
    public static long processReadRegCmd(String cmd) {
        String valueStr = "";
        long result = 0;
        try {
            int start_reg = cmd.indexOf("read_reg:");
            int start_rf = cmd.indexOf("read_rf:");

            if(start_reg == -1 && start_rf == -1){
                return 0;
            }

            int start;
            // If both markers appear, "read_reg:" is used.
            if(start_reg != -1 ){
                // skip "read_reg:"
                start = start_reg+9;
            }else{
                // skip "read_rf:"
                start = start_rf+8;
            }

            // An empty tail or two spaces in a row produce an empty token, and more than 16 hex
            // digits overflow parseLong; in both cases the NumberFormatException below makes the
            // result 0.
            String[] regValues = cmd.substring(start).trim().split(" ");
            for(int j = 0; j < regValues.length; j++){
                int value = Integer.parseInt(regValues[j]);
                String hex = Integer.toHexString(value).toUpperCase();
                if(hex.length() == 1)
                    hex = "0"+hex;
                valueStr += hex;
            }
            result = Long.parseLong(valueStr, 16);
        } catch (NumberFormatException e) {
            Log.e(TAG, "NumberFormatException!!!");
        }
        return result;
    }

    public void StartProcessing()
    {
        if(mPgrsDialog != null){
            mPgrsDialog.dismiss();
        }

        // The last two arguments make the dialog indeterminate and not cancelable; ProgressThread
        // dismisses it.
        mPgrsDialog = ProgressDialog.show(mSettingView.getContext(), 
                mSettingView.getContext().getString(R.string.dialog_processing_title),
                mSettingView.getContext().getString(R.string.dialog_processing_content), true, false);
        // Command execution runs on its own thread so the UI thread stays free; the outcome comes
        // back only through mHandler.
        new Thread(new ProgressThread(mHandler)).start();
    }
    
    public void updatePSDAntennaPath() {
        String ifname = mPref.getString("ifname", "").trim();
        String prefix = RtwprivCmdParser.CMD_NAME+ " " + ifname + " ";
        String outputstr;
        long reg_val;

        // Writes mAnt into a 2-bit field with read-modify-write, e.g. 0x00030000 with mAnt 1 is
        // cleared to 0 and written as 0x10000. With neither condition true, no register is
        // touched.
        if (ArticleActivity.isNewPSD()) {
            // antenna select in bits 16-17 of 0x910
            outputstr = RtwprivCmdParser.runCmd(prefix + "read_reg dw,910");
            reg_val = GetPSDFragment.processReadRegCmd(outputstr);
            reg_val &= ~(0x3 << 16);
            reg_val |= (mAnt << 16);
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,910," +  Long.toHexString(reg_val) );
        } else if (ArticleActivity.getpsd_antenna() > 1) {
            // antenna select in bits 4-5 of 0x804
            outputstr = RtwprivCmdParser.runCmd(prefix + "read_reg dw,804");
            reg_val = GetPSDFragment.processReadRegCmd(outputstr);
            reg_val &= ~(0x3 << 4);
            reg_val |= (mAnt << 4);
            RtwprivCmdParser.runCmd(prefix + "write_reg dw,804," +  Long.toHexString(reg_val) );
        }
    }

    /**
     * Created with no Looper argument, so messages are handled on the thread that creates the
     * fragment. Three message kinds arrive: "result" starts polling, "mp_query_failed" shows a
     * toast, and "mp_query_result" is parsed and plotted.
     */
    final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String output = msg.getData().getString("result");
            
            if(output != null){
                // Set before DrawThread starts so its do-while loop keeps running after the first
                // pass.
                mRun = true;
                new Thread(new DrawThread(mHandler)).start();
            }else{
                if(msg.getData().getString("mp_query_failed") != null){
                    Toast.makeText(mSettingView.getContext(), R.string.psd_no_data, Toast.LENGTH_LONG).show();
                }else{
                    output = msg.getData().getString("mp_query_result");
                    try{
                        if(output != null){
                            String[] inFFT = output.split(" ");
                            List<Double> outFFT = new ArrayList<Double>();
                            List<Integer> yValueList = new ArrayList<Integer>();
                            for(int i = 0; i < inFFT.length; i++){
                                // Only tokens made entirely of hex digits are used; each becomes
                                // 20·log10 of its value, e.g. "3E8" = 1000 gives 60 dB, and 0 maps
                                // to 0 dB.
                                if(inFFT[i].length() != 0 && inFFT[i].matches("^[0-9A-Fa-f]+$")){
                                    int temp = Integer.parseInt(inFFT[i], 16);
                                    Double yValue = (temp > 0) ? 20 * (Math.log(temp) / Math.log(10)) : 0;
                                    outFFT.add(yValue);
                                    yValueList.add(temp);
                                }
                            }
                            
                            if(mCurrentSeries != null){
                                mDataset.removeSeries(mCurrentSeries);
                            }
                            
                            XYSeries series = new XYSeries("PSD Data");
                            double xMax;
                            double xOffset;
                            // x spans 40 MHz from -20 or 80 MHz from -40, with points spaced
                            // evenly end to end.
                            if (!ArticleActivity.isSupportAC()) {
                                xMax = 40;
                                xOffset = -20;
                            } else {
                                xMax = 80;
                                xOffset = -40;
                            }

                            // Points are added only when their count equals the selected pts
                            // value; otherwise an empty series replaces the old one and the chart
                            // is cleared. For 128 points over 40 MHz, xUnit = 40/127 ≈ 0.315, so
                            // the first point is at -20 and the last at +20.
                            if(outFFT.size() == Integer.parseInt(ArticleActivity.mPSDPtsList[mPts])){
                                double xUnit = xMax / (outFFT.size() - 1);
                                for(int i = 0; i < outFFT.size(); i++){
                                    series.add((i * xUnit) + xOffset, outFFT.get(i));
                                }
                            }

                            mCurrentSeries = series;
                            mDataset.addSeries(mCurrentSeries);

                            if(mCurrentRenderer != null){
                                mRenderer.removeSeriesRenderer(mCurrentRenderer);
                            }
                            
                            XYSeriesRenderer r = new XYSeriesRenderer();
                            r.setColor(Color.BLUE);
                            r.setPointStyle(PointStyle.POINT);
                            r.setFillPoints(true);
                            mCurrentRenderer = r;
                            mRenderer.addSeriesRenderer(mCurrentRenderer);
                            
                            // Bandwidth 0 is labeled 20 MHz, 1 is 40 MHz and any other value 80
                            // MHz.
                            mRenderer.setChartTitle(
                                "Ant: " + ArticleActivity.mAntennaList[mAnt] + 
                                ", CH: " + mChannel +
                                ", BW: " + ((mBW == 0)? "20 MHz":(mBW == 1)?"40 MHz":"80 MHz") + 
                                ", PTS: " + ArticleActivity.mPSDPtsList[mPts] +
                                ", AVG: " + ArticleActivity.mPSDAvgList[mAvg] +
                                ", " + ArticleActivity.mIQPathList[mIQPath] +
                                ", Corner: " + ArticleActivity.mCornerList[mCorner]);
                            
                            mChartView.repaint();
                        }
                    }catch(Exception e){
                        Log.e(TAG, e.getMessage(), e);
                        // Any parsing or plotting error stops polling, and DrawThread exits after
                        // its current pass.
                        mRun = false;
                    }
                }
            }
        }
    };
    
    private class ProgressThread implements Runnable {
        Handler mHdlr;
        ProgressThread(Handler h){
            mHdlr = h;
        }
        
        @Override
        public void run(){
            synchronized(this){
                String output = "";
                try {
                    // Commands run in queue order and their outputs are joined; the text is only
                    // used to signal completion, since it starts as "" and is never null.
                    for (int i = 0; i < mExecCmdList.size(); i++)
                        output += RtwprivCmdParser.runCmd(mExecCmdList.get(i));

                    // currentThreadTimeMillis counts only the time this thread spent running, not
                    // time spent blocked, so the padding to 1000 ms is measured in that time, not
                    // wall time.
                    long timeSpent = SystemClock.currentThreadTimeMillis();
                    if (timeSpent < 1000) {
                        try {
                            Thread.sleep(1000-timeSpent);
                        } catch (InterruptedException e) {
                          e.printStackTrace();
                        }
                    }

                    Message msg = mHdlr.obtainMessage();
                    Bundle b = new Bundle();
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
    
    private class DrawThread implements Runnable {
        Handler mHdlr;
        DrawThread(Handler h){
            mHdlr = h;
        }
        
        @Override
        public void run(){
            synchronized(this){
                final String ifname = mPref.getString("ifname", "").trim();
                if(!ArticleActivity.checkIfName(ifname, mSettingView)){
                    return;
                }
                int failNum = 0;
                ArrayList<String> outList = new ArrayList<String>();
                String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " " + "mp_psd";
                do{
                    try {
                        String temp = "";
                        // mPts chooses the pts value and how many start/stop windows are
                        // requested: one window for 0 and 1, two for 2 and four for 3. Replies are
                        // kept in window order so their values join in order.
                        switch(mPts) {
                            case 1:
                                temp = RtwprivCmdParser.runCmd(prefix + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=128,stop=384");
                                outList.add(temp);
                                break;
                            case 2:
                                temp = RtwprivCmdParser.runCmd(prefix + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=256,stop=512");
                                outList.add(temp);
                                temp = RtwprivCmdParser.runCmd(prefix + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=512,stop=768");
                                outList.add(temp);
                                break;
                            case 3:
                                temp = RtwprivCmdParser.runCmd(prefix + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=512,stop=768");
                                outList.add(temp);
                                temp = RtwprivCmdParser.runCmd(prefix + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=768,stop=1024");
                                outList.add(temp);
                                temp = RtwprivCmdParser.runCmd(prefix + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=1024,stop=1280");
                                outList.add(temp);
                                temp = RtwprivCmdParser.runCmd(prefix + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=1280,stop=1536");
                                outList.add(temp);
                                break;
                            default:
                                temp = RtwprivCmdParser.runCmd(prefix + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=64,stop=192");
                                outList.add(temp);
                                break;
                        }

                        String result = "";
                        for (int i = 0; i < outList.size(); i++) {
                            temp = outList.get(i);
                            // indexOf returns -1 when the marker is missing, which makes start 6,
                            // so start > 6 means the marker was found. A marker at the very end
                            // yields an empty piece.
                            int start = temp.indexOf("mp_psd:") + 7;
                            if(start > 6 && start <= temp.length()){
                                result += temp.substring(start, temp.length());
                                failNum = 0;
                            } else {
                                // The count carries over between polls; a poll whose first reply
                                // has no marker adds one to the earlier count, and any reply with
                                // the marker sets it back to 0.
                                failNum++;
                                break;
                            }
                        }
                        if (failNum == 0) {
                            // Newlines become spaces because mHandler splits the text only on
                            // spaces.
                            result = result.replace('\n', ' ');
                            Message msg = mHdlr.obtainMessage();
                            Bundle b = new Bundle();
                            b.putString("mp_query_result", result);
                            msg.setData(b);
                            mHdlr.sendMessage(msg);
                        } else if (failNum >= 3) {
                            Message msg = mHdlr.obtainMessage();
                            Bundle b = new Bundle();
                            b.putString("mp_query_failed", "failed");
                            msg.setData(b);
                            mHdlr.sendMessage(msg);
                            mRun = false;
                        }
                        // This is the gap between polls and also the delay before the loop checks
                        // mRun again.
                        Thread.sleep(500);
                    } catch (Exception e) {
                        // Exceptions, including an interrupted sleep, are only logged; the loop
                        // goes on while mRun is true.
                        e.printStackTrace();
                    }
                    // Cleared so the next poll joins only its own replies.
                    outList.clear();
                }while(mRun);
            }
        }
    }
}
