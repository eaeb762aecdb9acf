/*
 * Application object holding process-wide playback and device state that the activities and
 * service read and write through plain getters and setters, with no synchronization. onCreate
 * looks up the default Bluetooth adapter, which stays null on devices without Bluetooth, and
 * creates empty music and radio lists. The numeric constants name state-change codes, source modes
 * and play modes used by the other components.
 */
package com.allaria.doss2014.emoi20;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class MainApplication  extends Application {

    private static String TAG = "DOSS_MainApplication";
    private static String tag = TAG;
    private static boolean D = false;

    /**
     * Change codes 1 to 19 say which part of the shared state changed; alarm_change is 11 even
     * though it is listed first.
     */
    public static final int alarm_change = 11;
    public static final int eq_change = 1;
    public static final int music_title_change = 2;
    public static final int playlist_change = 3;
    public static final int playstatus_change = 4;
    public static final int volumestatus_change = 5;
    public static final int modestatus_change = 6;
    public static final int playmodestatus_change = 7;
    public static final int playfreq_change = 8;
    public static final int freqlist_change = 9;
    public static final int radio_search_change = 10;

    public static final int light_change = 12;
    public static final int spp_status_change= 13;
    public static final int spp_command_sendover= 14;

    public static final int color_change= 15;

    public static final int aroma_change= 16;
    public static final int aroma_set= 17;

    public static final int aroma_alarm_get_ack= 18;
    public static final int aroma_alarm_set_ack= 19;

    /**
     * CUR_MODE_NULL (-1) is the value before any mode is set, and MainActivity.SwitchMode acts
     * only on CUR_MODE_BT and CUR_MODE_TF.
     */
    public static final int CUR_MODE_NULL = (-1);
    public static final int CUR_MODE_BT = (1);
    public static final int CUR_MODE_AUX = (2);
    public static final int CUR_MODE_TF = (3);
    public static final int CUR_MODE_FM = (4);

    /**
     * CUR_PLAY_MODE_NULL (-1) is the starting value of curPlayMode.
     */
    public static final int CUR_PLAY_MODE_NULL = (-1);
    public static final int CUR_PLAY_MODE_ALL = (1);
    public static final int CUR_PLAY_MODE_ONE = (2);
    public static final int CUR_PLAY_MODE_SHUFFLE = (3);
    public static final int CUR_PLAY_REPEAT_ALL = (4);

    private int curPlayMode = CUR_PLAY_MODE_NULL;
    private int curMode = CUR_MODE_NULL;
    private int curEq = 0;
    /**
     * The volume stays at -1 until setCurVolume is called.
     */
    private int curVolume = -1;
    private int freq = 0;
    private boolean radio_search_status = false;
    private boolean Playlist_send_over = false;
    private boolean play_status = false;
    private boolean spp_status = false;
    private boolean headset_conn = false;

    private Intent mySleepService = null;
    private String curTitle = "";

    /**
     * The getters return these same list objects, so changes made through a getter's result change
     * the shared list.
     */
    ArrayList<String> myMusiclist= null;
    ArrayList<String> myRadiolist = null;

    private BluetoothAdapter mAdapter = null;

    public Intent getMySleepService() {
        return mySleepService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(D) Log.e(tag, "onCreate");
        // The adapter is null when the device has no Bluetooth; MainActivity checks for null and
        // then skips starting MainService.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mAdapter == null) {
            if(D) Log.w(TAG, "Device does not support Bluetooth");
        }

        // Both lists start empty rather than null, so the getters return a usable list unless a
        // setter stores null.
        myMusiclist = new ArrayList<String>();
        myRadiolist = new ArrayList<String>();

    }

    public int getFreq() {
        return freq;
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    public boolean isRadio_search_status() {
        return radio_search_status;
    }

    public void setRadio_search_status(boolean radio_search_status) {
        this.radio_search_status = radio_search_status;
    }

    public int getCurMode() {
        return curMode;
    }

    public void setCurMode(int curMode) {
        this.curMode = curMode;
    }

    public int getCurEq() {
        return curEq;
    }

    public void setCurEq(int curEq) {
        this.curEq = curEq;
    }

    public int getCurVolume() {
        return curVolume;
    }

    public void setCurVolume(int curVolume) {
        this.curVolume = curVolume;
    }

    public ArrayList<String> getMyMusiclist() {
        return myMusiclist;
    }

    public void setMyMusiclist(ArrayList<String> myMusiclist) {
        this.myMusiclist = myMusiclist;
    }

    public ArrayList<String> getMyRadiolist() {
        return myRadiolist;
    }

    public void setMyRadiolist(ArrayList<String> myRadiolist) {
        this.myRadiolist = myRadiolist;
    }

    public boolean isPlaylist_send_over() {
        return Playlist_send_over;
    }

    public void setPlaylist_send_over(boolean playlist_send_over) {
        Playlist_send_over = playlist_send_over;
    }

    public boolean isD() {
        return D;
    }

    /**
     * This static setter writes the static D flag shared by all instances, while isD reads the
     * same flag through an instance.
     */
    public static void setD(boolean d) {
        D = d;
    }

    public int getCurPlayMode() {
        return curPlayMode;
    }

    public void setCurPlayMode(int curPlayMode) {
        this.curPlayMode = curPlayMode;
    }

    public boolean isPlay_status() {
        return play_status;
    }

    public void setPlay_status(boolean play_status) {
        this.play_status = play_status;
    }

    public BluetoothAdapter getmAdapter() {
        return mAdapter;
    }

    public void setmAdapter(BluetoothAdapter mAdapter) {
        this.mAdapter = mAdapter;
    }

    public boolean isSpp_status() {
        return spp_status;
    }

    public void setSpp_status(boolean spp_status) {
        this.spp_status = spp_status;
    }

    public boolean isHeadset_conn() {
        return headset_conn;
    }

    public void setHeadset_conn(boolean headset_conn) {
        this.headset_conn = headset_conn;
    }

    public String getCurTitle() {
        return curTitle;
    }

    public void setCurTitle(String curTitle) {
        this.curTitle = curTitle;
    }

}
