/*
 * Shows a remote player's track list and playback controls in one activity, switching between two
 * layouts. It sends commands to the rest of the app only through broadcasts. Taps on list rows,
 * transport and mode buttons, the volume bar and the hardware volume keys each become a short text
 * command, sent in a BluetoothChat-action broadcast under the "sendcmd" extra. Status comes back
 * as send_status broadcasts carrying a status_change_code, and mReceiverMain refreshes the visible
 * layout from state read off MainApplication. The isPlayList flag decides which layout LoadView
 * builds and which widgets the receiver may touch.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allaria.doss2014.emoi20.myutils.MyUtils;

import java.util.ArrayList;

/**
 * mReceiverMain is registered in onCreate and unregistered in onDestroy, so status broadcasts are
 * handled only between those two calls.
 */
public class TF_MainActivity extends Activity {
    // Debugging
    private static String TAG = "DOSS_TF_MainActivity";
    private static String tag = TAG;
    /**
     * Gates the log call in onDestroy; when false nothing is logged.
     */
    private boolean D = true;
    /**
     * Chooses the layout LoadView builds: true for the track list, false for the playback
     * controls. Receiver cases that touch control widgets check it first, because those widgets
     * are looked up only when the control layout is loaded.
     */
    private boolean isPlayList = true;

    private Button play_setting_back_button = null;
    private TextView playing_meassage = null;
    private TextView tf_main_music_title = null;
    private ImageView play_button = null;
    private ImageView prev_button = null;
    private ImageView next_button = null;
    private ImageView playallbutton = null;
    private ImageView shufflebutton = null;
    private ImageView repeatbutton = null;
    private ImageView eq_button = null;
    private SeekBar volumebar = null;
    RelativeLayout myLayout = null;

    /**
     * Play mode cached by setPlayMode and read by the repeat button to pick its command; stays -1
     * until setPlayMode first runs.
     */
    private int curPlayMode = -1;
    /**
     * Volume step read from MainApplication; -1 is treated as unknown and shown as an empty bar.
     */
    private int curVolume = -1;

    private MyUtils myUtils =new MyUtils();
    private MyMusicAdapter myAdapter;
    private Handler mHandler = null;

    static final int BACK_SET_OK = 100;
    private static final int SETTING_INTENT = 4;
    public static final String GET_BLUETOOTH_PLAY_MODE_ALL="XD0000";//ALL 模式
    public static final String GET_BLUETOOTH_PLAY_MODE_ONE="XD0001";//Loop 模式
    public static final String GET_BLUETOOTH_PLAY_MODE_REPEAT_ALL="XD0002";//repeat all
    public static final String GET_BLUETOOTH_PLAY_MODE_SHUFFLE="XD0003";//shuffle 模式

    /**
     * Three views of the track list: curBufMusicList is the list last fetched from
     * MainApplication, curMusicList keeps each full entry with its five-character prefix for
     * parsing on tap, and playMusicList holds the same entries without that prefix. playMusicList
     * is the adapter's backing list, so it is cleared and refilled in place rather than replaced.
     */
    ArrayList<String> curBufMusicList = null;
    ArrayList<String> curMusicList = null;
    ArrayList<String> playMusicList = null;
    private ListView myListView;
    private Activity myActivity;
    private Button getplaylist;
    private Button playing_button;


    /**
     * Reacts only to playing_button, switching from the list layout to the control layout; any
     * other view passed here does nothing.
     */
    public View.OnClickListener list_btn_OnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(v.equals(playing_button)){
                isPlayList = false;
                LoadView();
            }
        }
    };

    /**
     * Turns a tapped row into a play-this-track command. The first five characters of the full
     * entry are read as a decimal index, with non-digit characters counting as 0, and IntToHex
     * then writes the index as four hex digits after SD. Example: prefix 00300 gives index 300
     * (0x012C) and command SD012C; prefix 0A123 gives 123 and command SD007B. After sending, the
     * screen switches to the control layout.
     */
    private AdapterView.OnItemClickListener LtemClick = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id)
        {
            // Row positions line up with curMusicList because it and the displayed playMusicList
            // are filled by the same loop in the same order.
            String str =curMusicList.get(position).substring(0,5);// 截取前5
            byte[] counts =str.getBytes();
            for(int i=0;i<5;i++){
                if(counts[i]>=0x30&&counts[i]<=0x39){
                    counts[i] =(byte)(counts[i]-0x30);
                }
                else{
                    counts[i] =0x00;
                }
            }
            int musicIndex =counts[0]*10000+counts[1]*1000+counts[2]*100+counts[3]*10+counts[4];

            byte[] bytes = IntToHex(musicIndex);
            String str1 = new String(bytes);
            String cmd ="SD"+str1;

            Intent intent = new Intent();
            intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");
            intent.putExtra("sendcmd", cmd);
            sendBroadcast(intent);

            isPlayList = false;
            LoadView();
        }
    };

    /**
     * isSend and curTime debounce the hardware volume keys. After an accepted press isSend is
     * false, and further presses within 500 ms of curTime are swallowed. A volume status broadcast
     * sets isSend back to true.
     */
    private boolean isSend = true;
    private long curTime;

    /**
     * isPlaying keeps playProgressThread rescheduling itself; playingStep runs from 0 to 6 and
     * selects how many dots follow the playing label.
     */
    private boolean isPlaying = false;
    private int playingStep = 0;

    /**
     * Runs on mHandler once a second while isPlaying is true, advancing playingStep and wrapping 6
     * back to 0, so the dots go 0,1,...,6,0. When isPlaying is false it resets the step and does
     * not repost, which ends the cycle.
     */
    Runnable playProgressThread = new Runnable() {
        @Override
        public void run() {
            try {
                if (isPlaying) {
                    // Reposting before the display update keeps the one-second cadence even if a
                    // later step throws into the catch below.
                    mHandler.postDelayed(playProgressThread, 1000);
                    playingStep ++;

                    if (playingStep > 6) {
                        playingStep = 0;
                    }
                    displayPlayingStep();
                }
                else{
                    playingStep = 0;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // RESULT_CANCELED is the default outcome; only the mode-change broadcast replaces it with
        // RESULT_OK before finishing.
        setResult(Activity.RESULT_CANCELED);
        myActivity = this;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.allaria.doss2014.emoi20.action.send_status");
        registerReceiver(mReceiverMain, intentFilter);

        // Both lists are created once and afterwards only cleared and refilled, because the
        // adapter built next keeps a reference to playMusicList.
        playMusicList = new ArrayList<String>();
        curMusicList = new ArrayList<String>();

        myAdapter = new MyMusicAdapter(playMusicList, this);
        // The handler must exist before any LoadView call that reaches setPlayButtonImage, which
        // posts to it.
        mHandler = new Handler();

        LoadView();
    }

    /**
     * Rebuilds the whole screen for the current isPlayList value. Each call replaces the content
     * view, looks every widget up again and reattaches the listeners, and it is called again each
     * time the screen switches layouts.
     */
    private void LoadView() {

        if (isPlayList == true){
            //加载播放列表布局
            setContentView(R.layout.playlist);

            ArrayList<String> plist = null;
            // When the list held by MainApplication is empty, an ak0114 command is broadcast; the
            // receiver's playlist_change and spp_command_sendover cases deal with what follows.
            plist = ((MainApplication) getApplication()).getMyMusiclist();
            if (plist.isEmpty()) {
                Intent intent = new Intent();
                intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");
                intent.putExtra("sendcmd", "ak0114");
                sendBroadcast(intent);
            }

            curBufMusicList = ((MainApplication) getApplication()).getMyMusiclist();

            // Cleared before copying so repeated calls do not duplicate rows. Each entry is split:
            // the full string goes to curMusicList and the text after its first five characters
            // goes to playMusicList for display.
            curMusicList.clear();
            playMusicList.clear();

            if (!curBufMusicList.isEmpty()){
                for (int i=0;i<curBufMusicList.size();i++){
                    String str = curBufMusicList.get(i);
                    curMusicList.add(str);
                    playMusicList.add(str.substring(5));
                }
            }

            myListView = (ListView)findViewById(R.id.playlist);
            // The same adapter instance is attached to each newly inflated ListView, so it stays
            // bound to playMusicList across layout switches.
            myListView.setAdapter(myAdapter);
            myListView.setOnItemClickListener(LtemClick);
            // Set result CANCELED in case the user backs out
            setResult(Activity.RESULT_CANCELED);
            //发送更新显示播放列表命令
            getplaylist = (Button)findViewById(R.id.getplaylist);
            // Initialize the send button with a listener that for click events.
            // The click listener sends a message to the remote device.
            getplaylist.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The request is sent only while MainApplication reports the playlist transfer
                    // is not over. Clearing curBufMusicList then makes the next
                    // spp_command_sendover broadcast ask again.
                    if (!((MainApplication)(getApplication())).isPlaylist_send_over()) {
                        Intent intent = new Intent();
                        intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");
                        intent.putExtra("sendcmd", "ak0114");
                        sendBroadcast(intent);

                        if (curBufMusicList != null) {
                            curBufMusicList.clear();
                        }
                    }

                }
            });

            play_setting_back_button = (Button) findViewById(R.id.play_list_back_button);
            play_setting_back_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // From the list layout, back closes the activity with whatever result was last
                    // set.
                    finish();
                }
            });

            playing_button = (Button) findViewById(R.id.playing_button);
            playing_button.setOnClickListener(list_btn_OnClickListener);

            // Refreshed here so that a playProgressThread still queued from the control layout
            // stops on its next run if playback has ended.
            isPlaying = ((MainApplication) getApplication()).isPlay_status();
            myAdapter.notifyDataSetChanged();

        }
        else{
            //加载播放设置布局
            setContentView(R.layout.tf_main);

            prev_button = (ImageView) findViewById(R.id.prev_button);
            play_button = (ImageView) findViewById(R.id.play_button);
            next_button = (ImageView) findViewById(R.id.next_button);
            playallbutton = (ImageView) findViewById(R.id.play_all_button);
            shufflebutton = (ImageView) findViewById(R.id.shuffle_button);
            repeatbutton = (ImageView) findViewById(R.id.repeat_all_button);
            eq_button = (ImageView) findViewById(R.id.eq_button);

            volumebar = (SeekBar) findViewById(R.id.volumebar);
            // A maximum of 75 gives 15 volume steps of 5 units each; setVolumeBar multiplies a
            // step by 5 and SendVolume divides by 5.
            volumebar.setMax(75);
            // Initialize the send button with a listener that for click events.
            // The click listener sends a message to the remote device.
            prev_button.setOnClickListener(btn_OnClickListener);
            play_button.setOnClickListener(btn_OnClickListener);
            next_button.setOnClickListener(btn_OnClickListener);
            playallbutton.setOnClickListener(btn_OnClickListener);
            shufflebutton.setOnClickListener(btn_OnClickListener);
            repeatbutton.setOnClickListener(btn_OnClickListener);
            eq_button.setOnClickListener(btn_OnClickListener);

            volumebar.setOnSeekBarChangeListener(vol_onSeekBarChange);

            tf_main_music_title = (TextView) findViewById(R.id.tf_main_music_title);
            playing_meassage = (TextView) findViewById(R.id.playing_meassage);

            play_setting_back_button = (Button) findViewById(R.id.tf_main_back_button);
            play_setting_back_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Back from the control layout returns to the list instead of closing the
                    // activity.
                    isPlayList = true;
                    LoadView();
                }
            });

            tf_main_music_title.setText(((MainApplication)(getApplication())).getCurTitle());

            // These three calls use the widgets found above, so they must run after the lookups.
            setVolumeBar();
            setPlayButtonImage();
            setPlayMode();
        }
    }

    /**
     * Volume is sent only when the user releases the bar, not on each progress change, so one drag
     * produces one command.
     */
    public SeekBar.OnSeekBarChangeListener vol_onSeekBarChange = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            SendVolume();

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser)
        {
        }
    };

    /**
     * Maps a tapped control to a command string. Play, previous and next send only while
     * MainApplication is in TF mode, while the mode buttons send in any mode. If nothing matches,
     * cmd stays null and no broadcast goes out.
     */
    public View.OnClickListener btn_OnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            String cmd =null;

            if (v.equals(play_button)) {
                    if(((MainApplication)getApplication()).getCurMode() == MainApplication.CUR_MODE_TF)
                        cmd ="ak0005";
            } else if (v.equals(prev_button)) {
                    if(((MainApplication)getApplication()).getCurMode() == MainApplication.CUR_MODE_TF)
                        cmd ="ak0007";
            } else if (v.equals(next_button)) {
                    if(((MainApplication)getApplication()).getCurMode() == MainApplication.CUR_MODE_TF)
                        cmd ="ak0006";
            } else if (v.equals(playallbutton)){
                    // Like repeat, these buttons do not change any icons themselves; setPlayMode
                    // redraws the icons when a play-mode status broadcast arrives.
                    cmd =GET_BLUETOOTH_PLAY_MODE_ALL;
            } else if (v.equals(shufflebutton)){
                    cmd =GET_BLUETOOTH_PLAY_MODE_SHUFFLE;
            } else if (v.equals(repeatbutton)){

                // The repeat button toggles between modes. When the current mode is repeat all it requests
                // GET_BLUETOOTH_PLAY_MODE_ONE, otherwise GET_BLUETOOTH_PLAY_MODE_REPEAT_ALL. The
                // new state is shown only after a play-mode broadcast calls setPlayMode.
                if (curPlayMode == MainApplication.CUR_PLAY_REPEAT_ALL)
                {
                    cmd =GET_BLUETOOTH_PLAY_MODE_ONE;
                }
                else
                {
                    cmd =GET_BLUETOOTH_PLAY_MODE_REPEAT_ALL;
                }
            }

            if (cmd != null) {
                Intent intent = new Intent();
                intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");
                intent.putExtra("sendcmd", cmd);
                sendBroadcast(intent);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(D) Log.e(tag, "onDestroy");
        // Removing queued progress callbacks keeps playProgressThread from running against this
        // activity's views after it is destroyed.
        mHandler.removeCallbacks(playProgressThread);
        unregisterReceiver(mReceiverMain);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
           case BACK_SET_OK:
               break;
        default:
            break;
        }
    }

    /**
     * Handles send_status broadcasts, choosing the case from the status_change_code extra; a
     * missing extra yields -1.
     */
    private final BroadcastReceiver mReceiverMain = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.allaria.doss2014.emoi20.action.send_status".equals(action))  {
                int cmd_code = intent.getIntExtra("status_change_code", -1);

                switch (cmd_code){
                    case MainApplication.music_title_change://message_read
                        //更换显示歌曲，同时更新列表
                        if (!isPlayList) {
                            tf_main_music_title.setText(((MainApplication) getApplication()).getCurTitle());
                        }
                        myAdapter.notifyDataSetChanged();

                        break;
                    case MainApplication.playlist_change://message_update_playlist
                        //加载一次播放列表
                        if (isPlayList == true) {
                            curMusicList.clear();
                            playMusicList.clear();
                            curBufMusicList = ((MainApplication) getApplication()).getMyMusiclist();
                            if (!curBufMusicList.isEmpty()){
                                for (int i=0;i<curBufMusicList.size();i++){
                                    String str =curBufMusicList.get(i);
                                    curMusicList.add(str);
                                    playMusicList.add(str.substring(5));
                                }
                            }
                            if (myAdapter != null){
                                myAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case MainApplication.playstatus_change://message_update_play_status
                        if (!isPlayList) {
                            setPlayButtonImage();
                        }
                        break;
                    case MainApplication.volumestatus_change://message_update_volume
                        // Besides redrawing the bar, a volume status re-arms the volume keys by
                        // setting isSend, ending the 500 ms debounce early.
                        if (!isPlayList) {
                            setVolumeBar();
                            isSend = true;
                        }
                        break;
                    case MainApplication.modestatus_change://message_mode_change
                        // Leaving TF mode closes this screen with RESULT_OK.
                        if(((MainApplication)getApplication()).getCurMode() != MainApplication.CUR_MODE_TF){
                            myActivity.setResult(Activity.RESULT_OK);
                            finish();
                        }
                        break;

                    case MainApplication.playmodestatus_change://message_update_playmode
                        if (!isPlayList) {
                            setPlayMode();
                        }
                        myAdapter.notifyDataSetChanged();

                        break;
                    case MainApplication.spp_command_sendover://Cmd_Ak_Play_Again
                        // While no list has been received, each finished-command status triggers
                        // another ak0114 request.
                        if (curBufMusicList.isEmpty()) {
                            Intent intenta = new Intent();
                            intenta.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");
                            intenta.putExtra("sendcmd", "ak0114");
                            sendBroadcast(intenta);
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
    };

    /**
     * Writes the low 16 bits of musicIndex as four uppercase hex ASCII digits, most significant
     * first. Nibbles 0–9 get 0x30 added to become '0'–'9', and 10–15 get 0x37 added to become
     * 'A'–'F'. Example: 300 = 0x012C gives nibbles 0,1,2,12 and bytes '0','1','2','C'. Higher bits
     * are dropped, so 70000 (0x11170) comes out as 1170.
     */
    private byte[] IntToHex(int musicIndex) {
            byte[] cmd=new byte[4];
            cmd[0] =(byte)((musicIndex >>> 12) & 0xf);
            cmd[1] =(byte)((musicIndex >>> 8) & 0xf);
            cmd[2] =(byte)((musicIndex >>> 4) & 0xf);
            cmd[3] =(byte)(musicIndex & 0xf);
            if(cmd[0]>9)
                cmd[0] +=0x37;
            else
                cmd[0] +=0x30;

            if(cmd[1]>9)
                cmd[1] +=0x37;
            else
                cmd[1] +=0x30;

            if(cmd[2]>9)
                cmd[2] +=0x37;
            else
                cmd[2] +=0x30;

            if(cmd[3]>9)
                cmd[3] +=0x37;
            else
                cmd[3] +=0x30;

        return cmd;
    }

                    /**
                     * Shows MainApplication's volume step on the bar scaled by 5, so step 8
                     * becomes progress 40, and -1 shows 0. volumebar is assigned only in the
                     * control-layout branch of LoadView.
                     */
                    private void setVolumeBar() {
                        curVolume = ((MainApplication)getApplication()).getCurVolume();
                        if (curVolume!=-1){
                            volumebar.setProgress(curVolume*5);
                        }
                        else {
                            volumebar.setProgress(0);
                        }
                    }

                    /**
                     * Rounds the bar progress back to a step from 0 to 15 before sending. For
                     * example, progress 37 gives 7.4, sent as 7, and 38 gives 7.6, sent as 8.
                     */
                    private void SendVolume(){
                        byte vol=  (byte)Math.round((volumebar.getProgress()/5.0));
                        byte [] vol_hex =new byte[1];
                        vol_hex[0]=vol;
                        byte []vol_dex=myUtils.bytesToHexText(vol_hex);
                        String str1 = new String(vol_dex);
                        // The command is "VL00" followed by whatever bytesToHexText returns for the
                        // single step byte.
                        String cmd = "VL00" + str1;
                        Intent intent = new Intent();
                        intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");
                        intent.putExtra("sendcmd", cmd);
                        sendBroadcast(intent);
                    }

                    /**
                     * Volume keys move the bar by one step (max/15 = 5 units) and send the new
                     * level. Returning true keeps these events from the default key handling;
                     * other keys and non-down actions go to super.
                     */
                    @Override
                    public boolean onKeyDown(final int keyCode, KeyEvent event) {
                        long tmpTimp = event.getEventTime();
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                                // 解决快速切换问题
                                if (tmpTimp - curTime <= 500 && isSend == false){
                                    return true;
                                }
                                curTime = tmpTimp;
                                // volumebar is null until the control layout is first built. Even
                                // then, the key is still consumed and isSend is still cleared.
                                if (volumebar != null){
                                    float progress;
                                    float vol_max;

                                    progress = volumebar.getProgress();
                                    vol_max = volumebar.getMax();

                                    // Example: progress 40 minus 5 gives 35; a result below 0 is
                                    // clamped to 0.
                                    progress = (float) ((float) progress - (vol_max / 15.0));

                                    if (progress < 0) {
                                        progress = 0;
                                    }
                                    volumebar.setProgress(Math.round(progress));

                                    SendVolume();
                                }
                                isSend = false;
                                return true;
                            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                                // 解决快速切换问题
                                if (tmpTimp - curTime <= 500 && isSend == false){
                                    return true;
                                }
                                curTime = tmpTimp;

                                if (volumebar != null){
                                    float progress;
                                    float vol_max;

                                    progress = volumebar.getProgress();
                                    vol_max = volumebar.getMax();

                                    // Example: 72 plus 5 gives 77, which is clamped to the maximum
                                    // of 75.
                                    progress = (float) ((float) progress + (vol_max / 15.0));

                                    if (progress > vol_max) {
                                        progress = vol_max;
                                    }

                                    volumebar.setProgress(Math.round(progress));
                                    SendVolume();
                                }
                                isSend = false;
                                return true;
                            }
                        }
                        return super.onKeyDown(keyCode, event);
                    }

                    /**
                     * Sets the play/pause icon from MainApplication's play status and starts or
                     * stops the dot animation. The callback is removed before posting, so repeated
                     * calls keep a single self-rescheduling chain.
                     */
                    private void setPlayButtonImage() {
                        if (((MainApplication)getApplication()).isPlay_status()){
                            play_button.setImageResource(R.drawable.pause_ico1);
                            isPlaying = true;
                            mHandler.removeCallbacks(playProgressThread);
                            mHandler.post(playProgressThread);
                        }
                        else {
                            play_button.setImageResource(R.drawable.play_ico1);
                            isPlaying = false;
                            mHandler.removeCallbacks(playProgressThread);
                            // Blanks the message when stopping, since otherwise the last dot frame
                            // would stay on screen.
                            playing_meassage.setText("");
                        }
                        isPlaying = ((MainApplication) getApplication()).isPlay_status();
                    }

                    /**
                     * Shows the fixed playing label followed by as many dots as playingStep (0–6),
                     * padded with spaces to one width; a value outside that range leaves the text
                     * unchanged.
                     */
                    private void displayPlayingStep(){
                        switch (playingStep){
                            case 0:
                                playing_meassage.setText("无线读卡播放中      ");
                                break;
                            case 1:
                                playing_meassage.setText("无线读卡播放中.     ");
                                break;
                            case 2:
                                playing_meassage.setText("无线读卡播放中..    ");
                                break;
                            case 3:
                                playing_meassage.setText("无线读卡播放中...   ");
                                break;
                            case 4:
                                playing_meassage.setText("无线读卡播放中....  ");
                                break;
                            case 5:
                                playing_meassage.setText("无线读卡播放中..... ");
                                break;
                            case 6:
                                playing_meassage.setText("无线读卡播放中......");
                                break;
                        }
                    }

                    /**
                     * Caches the mode in curPlayMode for the repeat toggle and lights one mode
                     * icon. The repeat icon shows its repeat-one image for the ONE mode and its
                     * repeat-all image for REPEAT_ALL. An unrecognised mode turns all three off.
                     */
                    private void setPlayMode() {
                        curPlayMode = ((MainApplication) (getApplication())).getCurPlayMode();

                if(curPlayMode == MainApplication.CUR_PLAY_MODE_ALL){//play all
                    playallbutton.setImageResource(R.drawable.play_all_on);
                    shufflebutton.setImageResource(R.drawable.shuffle_off);
                    repeatbutton.setImageResource(R.drawable.repeat_all_off);
                }
                else if(curPlayMode == MainApplication.CUR_PLAY_MODE_ONE) //REPEAT one
                {
                    playallbutton.setImageResource(R.drawable.play_all_off);
                    shufflebutton.setImageResource(R.drawable.shuffle_off);
                    repeatbutton.setImageResource(R.drawable.repeat_one_on);
                }
                else if(curPlayMode == MainApplication.CUR_PLAY_MODE_SHUFFLE) //SHUFFLE
                {
                    playallbutton.setImageResource(R.drawable.play_all_off);
                    shufflebutton.setImageResource(R.drawable.shuffle_onpng);
                    repeatbutton.setImageResource(R.drawable.repeat_all_off);
                }
                else if(curPlayMode == MainApplication.CUR_PLAY_REPEAT_ALL) //REPEAT all
                {
                    playallbutton.setImageResource(R.drawable.play_all_off);
                    shufflebutton.setImageResource(R.drawable.shuffle_off);
                    repeatbutton.setImageResource(R.drawable.repeat_all_on);
                }
                else
                {
                    playallbutton.setImageResource(R.drawable.play_all_off);
                    shufflebutton.setImageResource(R.drawable.shuffle_off);
                    repeatbutton.setImageResource(R.drawable.repeat_all_off);
                }
            }

            /**
             * Holds a row's child views, stored on the row with setTag, so recycled rows skip the
             * findViewById lookups.
             */
            private class ViewHolder {
                public TextView tv;
                public ImageView item_im;
                public TextView item_num;
            }

            /**
             * Renders playMusicList, the same list object the activity refills, so calling
             * notifyDataSetChanged is enough to show changes.
             */
            private class MyMusicAdapter extends BaseAdapter {

                private LayoutInflater inflater = null;
                private ArrayList<String> plist;

                public MyMusicAdapter(ArrayList<String> list, Context context) {
                    this.plist = list;
                    inflater = LayoutInflater.from(context);
                }

                @Override
                public int getCount() {
                    // A null list and an empty list both report zero rows.
                    if (plist == null || plist.size() <= 0)
                        return 0;
                    else
                        return plist.size();
                }

                @Override
                public Object getItem(int position) {
                    return plist.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ViewHolder holder;

                    // Inflates a row only when no recycled view is offered; otherwise it reuses
                    // that view and its holder.
                    if (convertView == null) {
                        holder = new ViewHolder();
                        convertView = inflater.inflate(R.layout.musiclistviewitem, null);
                        holder.tv = (TextView) convertView.findViewById(R.id.item_tv);
                        holder.item_im = (ImageView) convertView.findViewById(R.id.item_im);
                        holder.item_num = (TextView) convertView.findViewById(R.id.item_num);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    // Title and play status are read for each row from MainApplication, so a
                    // notifyDataSetChanged after a status broadcast moves the highlight.
                    String curTitle = ((MainApplication)getApplication()).getCurTitle();
                    boolean isPlaying = ((MainApplication)getApplication()).isPlay_status();

                    String listTitle = plist.get(position);
                    holder.tv.setText(listTitle);
                    // Row numbers shown are 1-based while positions are 0-based.
                    holder.item_num.setText(""+(position+1));
                    // Highlight the entry that is currently playing
                    if (listTitle.contentEquals(curTitle) && isPlaying){
                        holder.tv.setAlpha((float) 1);
                        holder.item_im.setAlpha((float) 1);
                    }
                    else{
                        // A row whose title differs from the current title is dimmed to half
                        // opacity, and so is every row while playback is paused.
                        holder.tv.setAlpha((float) 0.5);
                        holder.item_im.setAlpha((float) 0.5);
                    }

                    return convertView;
                }
            }

}
