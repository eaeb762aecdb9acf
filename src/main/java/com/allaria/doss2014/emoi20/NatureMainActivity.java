/*
 * Plays nature sounds through MusicService and controls the music stream volume, staying bound to
 * MusicService and MainService for its lifetime. The volume bar runs from 0 to 75 in 15 steps of
 * 5. Each step maps through volumeCurve to a share of the stream's maximum and is stored in
 * MainApplication. Volume key presses also broadcast the step as a text command for the Bluetooth
 * link. Play state, the selected sound icon and progress are refreshed from the static
 * musicService by the static methods, runnables and receivers here, which share the static
 * handler.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allaria.doss2014.emoi20.music.MusicService;
import com.allaria.doss2014.emoi20.myutils.MyUtils;

public class NatureMainActivity extends Activity
{
    static String mainTag = "DOSS_TF_MainActivity";
    private static String logTag = mainTag;
    static boolean debugEnabled = false;

    /**
     * Assigned in onCreate. applyVolume and loadVolume read it, so they only work after that
     * assignment.
     */
    private static AudioManager audioManager = null;
    
    /**
     * One Handler shared by every instance. progressUpdater and stateUpdater are posted to it.
     */
    static Handler handler = new Handler();
    
    /**
     * Static so that the static helpers here read the same service. onDestroy resets both to null
     * after unbinding.
     */
    static MusicService musicService = null;
    static MainService mainService = null;

    /**
     * Event time of the last accepted volume key press, compared against the 500 ms gap in
     * onKeyDown.
     */
    private long lastKeyTime;
    
    private boolean logEnabled = false;
    
    /**
     * When true, onCreate replaces the step it computed with the one saved in MainApplication
     * through loadVolume.
     */
    boolean restoreVolume = true;

    /**
     * Volume step from 0 to 15. A -1 from MainApplication.getCurVolume means no step has been
     * saved.
     */
    private int volumeLevel = -1;

    private Button backButton = null;

    ImageView playButton = null;
    ImageView prevButton = null;
    ImageView nextButton = null;
    ImageView timerButton = null;
    ImageView birdImage = null;
    ImageView waterImage = null;
    ImageView seaImage = null;
    ImageView rainImage = null;
    TextView progressText = null;
    TextView totalTimeText = null;
    private SeekBar volumeBar = null;
    Activity hostActivity;
    private MyUtils myUtils = new MyUtils();

    // Fraction of the stream's maximum volume for each of the 16 volume steps
    private float[] volumeCurve = {0.0F, 0.15F, 0.3F, 0.45F, 0.55F, 0.625F, 0.7F, 0.75F, 0.8F, 0.85F, 0.875F, 0.9F, 0.925F, 0.95F,
            0.975F, 1.0F};

    /**
     * Delivers an action to MusicService through startService, which also starts the service if it
     * is not running.
     */
    static void startMusicAction(NatureMainActivity activity, String action)
    {
        Intent intent = new Intent(activity, MusicService.class);
        intent.setAction(action);
        activity.startService(intent);
    }

    /**
     * Same as startMusicAction, but also passes the sound id under the "EXTRA_ID" extra.
     */
    static void startMusicActionWithId(NatureMainActivity activity, String action, int id)
    {
        Intent intent = new Intent(activity, MusicService.class);
        intent.setAction(action);
        intent.putExtra("EXTRA_ID", id);
        activity.startService(intent);
    }

    // Highlights the icon of the nature sound that is currently playing
    static void updateNatureIcons(NatureMainActivity activity)
    {
        activity.updatePlayIcon();
        if (musicService != null && musicService.isActive())
        {
            // Each case shows one icon with its _s_ drawable: id 1 the water icon, 2 the sea icon,
            // 3 the rain icon, and any other id the bird icon.
            switch (musicService.getCurrentNatureId())
            {
                case 1:
                    activity.birdImage.setImageResource(R.drawable.emoi_bird_icco);
                    activity.waterImage.setImageResource(R.drawable.emoi_water_s_ico);
                    activity.seaImage.setImageResource(R.drawable.emoi_sea_ico);
                    activity.rainImage.setImageResource(R.drawable.emoi_rain_ico);
                    break;
                case 2:
                    activity.birdImage.setImageResource(R.drawable.emoi_bird_icco);
                    activity.waterImage.setImageResource(R.drawable.emoi_water_ico);
                    activity.seaImage.setImageResource(R.drawable.emoi_sea_s_ico);
                    activity.rainImage.setImageResource(R.drawable.emoi_rain_ico);
                    break;
                case 3:
                    activity.birdImage.setImageResource(R.drawable.emoi_bird_icco);
                    activity.waterImage.setImageResource(R.drawable.emoi_water_ico);
                    activity.seaImage.setImageResource(R.drawable.emoi_sea_ico);
                    activity.rainImage.setImageResource(R.drawable.emoi_rain_s_ico);
                    break;
                default:
                    activity.birdImage.setImageResource(R.drawable.emoi_bird_s_icco);
                    activity.waterImage.setImageResource(R.drawable.emoi_water_ico);
                    activity.seaImage.setImageResource(R.drawable.emoi_sea_ico);
                    activity.rainImage.setImageResource(R.drawable.emoi_rain_ico);
                    break;
            }
        }
        else
        {
            // With no active service, every icon uses its plain drawable.
            activity.birdImage.setImageResource(R.drawable.emoi_bird_icco);
            activity.waterImage.setImageResource(R.drawable.emoi_water_ico);
            activity.seaImage.setImageResource(R.drawable.emoi_sea_ico);
            activity.rainImage.setImageResource(R.drawable.emoi_rain_ico);
        }
    }
	
    /**
     * Converts bar progress to a step and sets the music stream. For example, progress 37 gives
     * round(7.4) = 7, curve value 0.75, and with a stream maximum of 15 the stream is set to
     * round(11.25) = 11. Flag 0 keeps the system volume UI hidden.
     */
    final void applyVolume()
    {
        this.volumeLevel = Math.round(this.volumeBar.getProgress() / 5.0F);

        // A step past the end of the 16-entry curve falls back to full volume.
        float tmpVolume = volumeLevel < this.volumeCurve.length ? this.volumeCurve[this.volumeLevel] : 1.0f;
        int streamVolume = Math.round(tmpVolume * NatureMainActivity.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        NatureMainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
        
        // The level is not saved while the speaker link is connected.
        if(mainService != null && mainService.getSppStatus() != BluetoothChatService.STATE_CONNECTED)
        {
        	((MainApplication) getApplication()).setCurVolume(this.volumeLevel);
        }
    }

    /**
     * Lets the next volume key press through regardless of the 500 ms gap. It always returns true.
     */
    static boolean enableKeyRepeat(NatureMainActivity activity)
    {
        activity.keyRepeatAllowed = true;
        return true;
    }

    /**
     * Prefers the step saved in MainApplication and applies it to the stream. Otherwise it derives
     * the step from the current stream volume and saves it without changing the stream. For
     * example, stream 6 of 12 gives int(0.5 * 15) = 7, so the bar is set to 35.
     */
    final void loadVolume()
    {
        this.volumeLevel = ((MainApplication) getApplication()).getCurVolume();
        if (this.volumeLevel != -1)
        {
            this.volumeBar.setProgress(this.volumeLevel * 5);
            applyVolume();
        }
        else
        {
            this.volumeLevel = ((int)((float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 15.0F));
            ((MainApplication) getApplication()).setCurVolume(this.volumeLevel);
            
            this.volumeBar.setProgress(this.volumeLevel * 5);
        }
    }

    /**
     * Leaves the icon unchanged while musicService is null. Otherwise it shows pause only when the
     * service is both active and playing.
     */
    final void updatePlayIcon()
    {
        if (musicService != null)
        {
            if ((musicService.isActive()) && (musicService.isPlaying()))
            {
            	playButton.setImageResource(R.drawable.pause_ico1);
            }
            else
            {
            	playButton.setImageResource(R.drawable.play_ico1);
            }
        }
    }
    
    /**
     * Computes the same step as applyVolume and turns that byte into text with
     * MyUtils.bytesToHexText. It then broadcasts "VL00" followed by that text, under the "sendcmd"
     * extra, on the BluetoothChat action.
     */
    final void sendVolumeToBluetooth(){
		int volume2send = Math.round(this.volumeBar.getProgress() / 5.0F);
		byte [] utf8;
		byte [] tmp = new byte[1];
		// The step is at most 75 / 5 = 15, so the mask keeps the whole value.
		tmp[0] = (byte)(volume2send&0x00ff);
		utf8 = myUtils.bytesToHexText(tmp);
		String str = new String(utf8);
		Intent intent1 = new Intent();
		intent1.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");
        intent1.putExtra("sendcmd", "VL00"+str);
        this.sendBroadcast(intent1);
    }

    // Keeps the progress updater running only while the music service is active
    static void refreshProgressUpdates(NatureMainActivity activity)
    {
        if (musicService != null)
        {
            if (musicService.isActive())
            {
                handler.post(activity.progressUpdater);
            }
            else
            {
                handler.removeCallbacks(activity.progressUpdater);
            }
            // The play icon is refreshed whether updates were started or stopped.
            activity.updatePlayIcon();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nature_main);

        setResult(Activity.RESULT_CANCELED);
        // Both services are bound on the application context and unbound with the same connection
        // objects in onDestroy.
        getApplicationContext().bindService(new Intent(this, MusicService.class), musicConnection, Context.BIND_AUTO_CREATE);
        getApplicationContext().bindService(new Intent(this, MainService.class), mainServiceConnection, Context.BIND_AUTO_CREATE);


        IntentFilter filter = new IntentFilter();
        filter.addAction("com.allaria.doss2014.emoi20.action.play_change");
        filter.addAction("com.allaria.doss2014.emoi20.action.send_status");
        filter.addAction("com.allaria.doss2014.emoi20.action.nature_play_change");
        registerReceiver(playReceiver, filter);
            
        IntentFilter firstIntent = new IntentFilter();
        firstIntent.addAction("android.intent.action.MEDIA_EJECT");
        firstIntent.addAction("android.intent.action.MEDIA_MOUNTED");
        // Media mount and eject broadcasts carry a file URI, so the filter needs the file scheme
        // to match them.
        firstIntent.addDataScheme("file");
        this.registerReceiver(this.mediaReceiver, firstIntent);
        hostActivity = this;
        // Must be set before the volume math below, which reads the static audioManager.
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        
        // Initial step taken from the current stream volume, scaled to 0..15 and truncated.
        this.volumeLevel = ((int)((float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 15.0F));

        prevButton = (ImageView) this.findViewById(R.id.prev_button);
        playButton = (ImageView) this.findViewById(R.id.play_button);
        nextButton = (ImageView) this.findViewById(R.id.next_button);
        timerButton = (ImageView) this.findViewById(R.id.timer_button);
        this.birdImage = (ImageView)this.findViewById(R.id.bird_ima);
        this.waterImage = (ImageView)this.findViewById(R.id.water_ima);
        this.seaImage = (ImageView)this.findViewById(R.id.sea_ima);
        this.rainImage = (ImageView)this.findViewById(R.id.rain_ima);
        this.birdImage.setOnClickListener(buttonClickListener);
        this.waterImage.setOnClickListener(buttonClickListener);
        this.seaImage.setOnClickListener(buttonClickListener);
        this.rainImage.setOnClickListener(buttonClickListener);



        this.volumeBar = ((SeekBar) this.findViewById(R.id.volumebar));
        // 75 is 15 steps of 5 progress units, matching the divide by 5 in applyVolume and the
        // multiply by 5 here.
        this.volumeBar.setMax(75);
        this.volumeBar.setProgress(this.volumeLevel * 5);

        this.totalTimeText = ((TextView) this.findViewById(R.id.playing_total_time));
        this.progressText = ((TextView) this.findViewById(R.id.playing_progress));

        this.prevButton.setOnClickListener(this.buttonClickListener);
        this.playButton.setOnClickListener(this.buttonClickListener);
        this.nextButton.setOnClickListener(this.buttonClickListener);
        this.timerButton.setOnClickListener(this.buttonClickListener);


        this.volumeBar.setOnSeekBarChangeListener(this.volumeListener);

        // Runs only if musicService is already set when the activity is created. The icon is then
        // refreshed and stateUpdater posted at once.
        if (musicService != null)
        {
            updatePlayIcon();
            handler.post(this.stateUpdater);
        }

        this.backButton = ((Button) findViewById(R.id.tf_main_back_button));
        this.backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	NatureMainActivity.this.finish();
            }
        });
        updatePlayIcon();
        if (restoreVolume)
        {
            this.loadVolume();
        }
    }

    @Override
    public void onDestroy()
    {
        // Releases the receivers and bindings made in onCreate. The static service references are
        // reset to null, so the static helpers see no service afterwards.
        super.onDestroy();
        if (logEnabled)
        	Log.e(logTag, "onDestroy");

        unregisterReceiver(this.playReceiver);
        unregisterReceiver(this.mediaReceiver);

        getApplicationContext().unbindService(musicConnection);
        musicService = null;
        getApplicationContext().unbindService(mainServiceConnection);
        mainService = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	 // Presses that come within 500 ms of the last accepted one are dropped unless
    	 // keyRepeatAllowed is set.
    	 long mytime = event.getEventTime();
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            	if(mytime - lastKeyTime > 500||this.keyRepeatAllowed)
            	{
            		lastKeyTime = mytime;
	            	// One step is max / 15 = 5 units. For example, progress 12 becomes 7, and
	            	// progress 3 is clamped to 0.
	            	float prog = (float)(volumeBar.getProgress() - (float)volumeBar.getMax()/15.0);
	                prog = prog<0?0:prog;
	                this.volumeBar.setProgress(Math.round(prog));
	                // The bar is updated first because sendVolumeToBluetooth and applyVolume both
	                // read the new progress.
	                sendVolumeToBluetooth();
	                applyVolume();
	                // While connected, repeats stop until enableKeyRepeat sets the flag again.
	                if(mainService != null && mainService.getSppStatus() == BluetoothChatService.STATE_CONNECTED)
	                	this.keyRepeatAllowed = false;
            	}
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
            	if(mytime - lastKeyTime > 500||this.keyRepeatAllowed)
            	{
            		lastKeyTime = mytime;
            		// For example, progress 72 would become 77 and is clamped to 75.
            		float prog = (float)(volumeBar.getProgress() + (float)volumeBar.getMax()/15.0);
	                prog = prog>volumeBar.getMax()?volumeBar.getMax():prog;
	                this.volumeBar.setProgress(Math.round(prog));
	                sendVolumeToBluetooth();
	                applyVolume();
	                if(mainService != null && mainService.getSppStatus() == BluetoothChatService.STATE_CONNECTED)
	                	this.keyRepeatAllowed = false;
            	}
                return true;
            default:
                // Other keys, including back, get the default handling.
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The same connection objects are used for binding in onCreate and unbinding in onDestroy.
     */
    private ServiceConnection musicConnection = new NatureMusicConnection(this);
    private ServiceConnection mainServiceConnection = new NatureMainServiceConnection(this);

    protected BroadcastReceiver playReceiver = new NaturePlayReceiver(this);
    protected BroadcastReceiver mediaReceiver = new NatureMediaReceiver(this);

    /**
     * Posted on the static handler: onCreate posts stateUpdater, and refreshProgressUpdates posts
     * or removes progressUpdater.
     */
    Runnable progressUpdater = new NatureProgressRunnable(this);
    Runnable stateUpdater = new NatureStateRunnable(this);

    public SeekBar.OnSeekBarChangeListener volumeListener = new NatureVolumeListener(this);

    /**
     * Starts true, so the first volume key press is always accepted.
     */
    boolean keyRepeatAllowed = true;

    public View.OnClickListener buttonClickListener = new NatureButtonClickListener(this);
}
