/*
 * Music playback screen that mirrors the bound MusicService on screen: title, play/pause icon,
 * album art, a progress bar and the play-mode icons, with a volume bar kept in step with the
 * application's stored level. initService binds MusicService and MainService and registers the
 * play-state, status and SD-card receivers; onDestroy undoes each of these. Service callbacks and
 * broadcasts drive the screen, and the shared static Handler runs a 250 ms progress loop while
 * music plays. Button presses go back to the service as intents, while volume moves go both to the
 * music stream and to a Bluetooth command broadcast. Album art is looked up in MediaStore by song
 * id, with a bundled image as the fallback.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allaria.doss2014.emoi20.music.MusicService;
import com.allaria.doss2014.emoi20.music.Music_ListActivity;
import com.allaria.doss2014.emoi20.myutils.AlbumView;
import com.allaria.doss2014.emoi20.myutils.ConvertNum;
import com.allaria.doss2014.emoi20.myutils.MyUtils;
import com.allaria.doss2014.emoi20.myutils.SDCardOperation;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

//播放主界面

public class MusicMainActivity extends Activity {

	private static String TAG = "DOSS_TF_MainActivity";
	/**
	 * Same string as TAG; only the debug log in onDestroy uses it.
	 */
	private static String tag = TAG;

	/**
	 * Debug switch; while false the onDestroy log line is skipped.
	 */
	private boolean D = false;

	static final int BACK_SET_OK = 100; // 返回成功命令

	private static final int SETTING_INTENT = 4; // 启动系统声音设置

	// 播放器的进度条是否被触碰
	private static boolean isPlayingSeekbarTouch = false;

	private static AudioManager mAudioManager = null;
	/**
	 * One handler shared by every instance; playProgressThread and updateUIThread are both posted
	 * to it and removed from it.
	 */
	private static Handler mHandler = new Handler();

	/**
	 * Static, so shared across instances; set in onServiceConnected and cleared on disconnect and
	 * in onDestroy, so most callers check it for null first.
	 */
	private static MusicService mMusicPlayerService = null;// 当前正在使用的播放引擎
	private static MainService mMainService = null; // 当前正在使用的Main服务
	/**
	 * Album-art base URI; an album id is appended to it in getArtwork and getArtworkFromFile.
	 */
	private static final Uri sArtworkUri = Uri
			.parse("content://media/external/audio/albumart");
	/**
	 * Reused by ReadSDLrc, which closes it after each query.
	 */
	private Cursor cursor;
	private Button play_setting_back_button = null; // 返回按钮
	private Button tf_main_playlist_button = null; // 播放列表按钮
	private TextView tf_main_music_title = null; // 音乐标题
	private ImageView play_button = null; // 播放按钮
	private ImageView prev_button = null; // 上一首
	private ImageView next_button = null; // 下一首
	private ImageView playallbutton = null; // 顺序播放
	private ImageView shufflebutton = null; // 随机播放
	private ImageView repeatbutton = null; // 重复播放
	private AlbumView tf_music_image = null;// 音乐CD图片
	private TextView playing_progress = null; // 当前播放进度
	private TextView playing_total_time = null; // 当前播放总时间
	private SeekBar volumebar = null; // 音量调节

	/**
	 * When true, the volume bar is re-read from the application's stored level on creation, on
	 * service connection and on each volume-change broadcast.
	 */
	private boolean SyncVolume = true; // 是否同步右侧音量
	/**
	 * Volume on a 0–15 scale; the bar shows it times 5, which gives its 0–75 range.
	 */
	private int curVolume = -1;

	/**
	 * Holds this activity so the receiver can set the result on it before finishing.
	 */
	private Activity myActivity;

	public static final String GET_BLUETOOTH_VOLUME_CMD = "ak0102";
	public static final String GET_BLUETOOTH_PLAY_STATUS_CMD = "ak0112";
	public static final String GET_BLUETOOTH_MODE_CMD = "ak0109";
	public static final String GET_BLUETOOTH_PLAY_MODE_CMD = "ak0111"; // 单曲等模式
	public static final String GET_BLUETOOTH_PLAY_MODE_ALL = "XD0000";
	public static final String GET_BLUETOOTH_PLAY_MODE_ONE = "XD0001";
	public static final String GET_BLUETOOTH_PLAY_MODE_REPEAT_ALL = "XD0002";
	public static final String GET_BLUETOOTH_PLAY_MODE_SHUFFLE = "XD0003";
	public static final String GET_BLUETOOTH_EQ_STATUS_CMD = "ak0121"; // 均衡

	/**
	 * Turns the volume byte into hex text in SendVolume.
	 */
	private MyUtils myUtils = new MyUtils();
	/**
	 * Mode last read from the application in setPlayMode.
	 */
	private int curPlayMode = -1;

	private ServiceConnection mPlaybackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mMusicPlayerService = ((MusicService.LocalBinder) service)
					.getService();
			// bindService delivers this callback after onCreate has returned, so this is where the
			// screen first reflects the service's play state, play mode and volume.
			setPlayButtonImage();
			// 音乐播放
			mHandler.post(updateUIThread);
			// 获取播放模式
			setPlayModeImage(mMusicPlayerService.getPlayMode());
			if (SyncVolume)
				setVolumeBar();
		}

		// Dropping the reference makes the null checks elsewhere skip all service calls until the
		// next connection.
		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "Disconnected");

			mMusicPlayerService = null;
		}
	};

	// 初始化Main Service
	private ServiceConnection mMainServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {

			// Used only to read the SPP connection state, which decides whether volume is saved
			// and whether key presses are throttled.
			mMainService = ((MainService.LocalBinder) service).getService();

		}

		public void onServiceDisconnected(ComponentName className) {

			mMainService = null;
		}
	};

	// 播放状态及设备状态广播
	protected BroadcastReceiver mPlayerEvtReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.allaria.doss2014.emoi20.action.play_change")) {
					// While playing, the title becomes "singer--songname" and the progress loop is
					// started. Otherwise, or while the music service is not bound, the title is
					// cleared and the loop is stopped.
					if (mMusicPlayerService != null
							&& mMusicPlayerService.getState() == MusicService.State.Playing) {
						mHandler.post(playProgressThread);
						tf_main_music_title.setText(new StringBuilder().append(
								MusicService.getSinger()).append("--").append(MusicService.getSongname()).toString());
					} else {
						tf_main_music_title.setText("");
						mHandler.removeCallbacks(playProgressThread);
					}
					// 更改播放按钮状态
					setPlayButtonImage();
				} else if ("com.allaria.doss2014.emoi20.action.send_status".equals(action)) {
					// A missing extra yields -1, which falls to the default case and is ignored.
					int cmd_code = intent.getIntExtra("status_change_code", -1);
					switch (cmd_code) {
					case MainApplication.volumestatus_change: // 音量变化
						if (SyncVolume)
							setVolumeBar();
						// Marks the last volume command as answered, so onKeyDown accepts the next
						// volume key at once instead of waiting out its 500 ms gap.
						isSend = true;
						break;
					case MainApplication.modestatus_change: // 模式变化
						// When the mode change leaves Bluetooth mode, the screen closes with RESULT_OK.
						if (((MainApplication) getApplication()).getCurMode() != MainApplication.CUR_MODE_BT) {
							myActivity.setResult(RESULT_OK);
							finish();
						}
						break;
					default:
						break;
					}
				}
			}
		}
	};

	// 播放模式设定
	private void setPlayModeImage(MusicService.PlayMode MODE) {

		// Requires a bound service, since mMusicPlayerService is dereferenced without a check; the
		// mode is pushed to the service before the icons change.
		mMusicPlayerService.SetPlayMode(MODE);
		if (MODE == MusicService.PlayMode.PlayAll) {
			playallbutton.setImageResource(R.drawable.play_all_on);
			shufflebutton.setImageResource(R.drawable.shuffle_off);
			repeatbutton.setImageResource(R.drawable.repeat_all_off);
		} else if (MODE == MusicService.PlayMode.RepeatAll) {
			playallbutton.setImageResource(R.drawable.play_all_off);
			shufflebutton.setImageResource(R.drawable.shuffle_off);
			repeatbutton.setImageResource(R.drawable.repeat_all_on);
		} else if (MODE == MusicService.PlayMode.Shuffle) {
			playallbutton.setImageResource(R.drawable.play_all_off);
			shufflebutton.setImageResource(R.drawable.shuffle_onpng);
			repeatbutton.setImageResource(R.drawable.repeat_all_off);
		} else {
			// Any other mode, RepeatOne included, lights the repeat-one icon.
			playallbutton.setImageResource(R.drawable.play_all_off);
			shufflebutton.setImageResource(R.drawable.shuffle_off);
			repeatbutton.setImageResource(R.drawable.repeat_one_on);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.music_main1);
		// Default result; only a mode-change broadcast that leaves Bluetooth mode replaces it with
		// RESULT_OK.
		setResult(RESULT_CANCELED);
		initService();

		myActivity = this;
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		int maxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Scales the hardware level to 0–15, truncating: for example 5 of a maximum 7 gives 15 ×
		// 0.714 = 10.7, so 10, and the bar shows 50.
		curVolume = (int) (15f * ((float) curVol / maxVol));

		prev_button = (ImageView) findViewById(R.id.prev_button);
		play_button = (ImageView) findViewById(R.id.play_button);
		next_button = (ImageView) findViewById(R.id.next_button);
		playallbutton = (ImageView) findViewById(R.id.play_all_button);
		shufflebutton = (ImageView) findViewById(R.id.shuffle_button);
		repeatbutton = (ImageView) findViewById(R.id.repeat_all_button);
		tf_main_playlist_button = (Button) findViewById(R.id.tf_main_playlist_button); // 播放列表按钮
		tf_music_image = (AlbumView) findViewById(R.id.tf_music_image);

		volumebar = (SeekBar) findViewById(R.id.volumebar);
		// 15 levels × 5 steps, so each volume level is 5 units of bar progress.
		volumebar.setMax(75);
		volumebar.setProgress(curVolume * 5);

		playing_total_time = (TextView) findViewById(R.id.playing_total_time);
		playing_progress = (TextView) findViewById(R.id.playing_progress);
		playing_seekbar = ((SeekBar) findViewById(R.id.playing_seekBar));
		
		//拖动进度条
		playing_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Last reported position and source, kept so the seek happens once, on release, rather
			// than on every move.
			int progress = 0;
			boolean fromUser = false;
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if ((fromUser) && (mMusicPlayerService != null) && (mMusicPlayerService.isPlaying())) {

					// Multiplies before dividing to keep integer precision; for example, with a
					// max of 100, progress 50 and a 200000 ms track give position 100000 ms.
					int position = progress
							* mMusicPlayerService.getDuration()
							/ playing_seekbar.getMax();
					mMusicPlayerService.setPosition(position);
					mHandler.post(playProgressThread);
				}
				// Cleared in every case, so the progress loop may update the bar again once it is
				// reposted.
				isPlayingSeekbarTouch = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// While set, playProgressThread neither updates the bar nor reschedules itself, so
				// the loop ends; onStopTrackingTouch reposts it only after a user seek during
				// playback.
				isPlayingSeekbarTouch = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					this.fromUser = fromUser;
					this.progress = progress;
			}
		});

		// All seven views share one listener, which tells them apart by identity.
		prev_button.setOnClickListener(btn_OnClickListener);
		play_button.setOnClickListener(btn_OnClickListener);
		next_button.setOnClickListener(btn_OnClickListener);
		playallbutton.setOnClickListener(btn_OnClickListener);
		shufflebutton.setOnClickListener(btn_OnClickListener);
		repeatbutton.setOnClickListener(btn_OnClickListener);
		tf_main_playlist_button.setOnClickListener(btn_OnClickListener);
		volumebar.setOnSeekBarChangeListener(vol_onSeekBarChange); // 音量

		// Runs only if the static reference is already set when this instance is created;
		// otherwise the connection callback does this work.
		if (mMusicPlayerService != null) {
			// 更改播放按钮状态
			setPlayButtonImage();
			// 音乐播放
			mHandler.post(updateUIThread);
			// 获取播放模式
			setPlayModeImage(mMusicPlayerService.getPlayMode());
		}

		tf_main_music_title = (TextView) findViewById(R.id.tf_main_music_title);

		play_setting_back_button = (Button) findViewById(R.id.tf_main_back_button); // 返回按钮
		play_setting_back_button.setOnClickListener(new Button.OnClickListener() { // 返回按钮
					@Override
					public void onClick(View v) {
						MusicMainActivity.this.finish(); // 返回到主界面
					}
				});

		// Initial title from the application; play-state changes overwrite it later.
		tf_main_music_title.setText(((MainApplication) getApplication())
				.getCurTitle());

		setPlayButtonImage(); // 更改播放按钮状态
		// Icons start from the application's saved mode; once the service connects, its own mode
		// replaces them.
		setPlayMode(); // 设置静态播放模式

		if (SyncVolume)
			setVolumeBar();
	}

	/**
	 * Both services are bound through the application context, so onDestroy must unbind through
	 * the same context.
	 */
	protected void initService() {

		// 绑定服务
		getApplicationContext().bindService(
				new Intent(this, MusicService.class), mPlaybackConnection,
				Context.BIND_AUTO_CREATE);

		getApplicationContext().bindService(new Intent(this, MainService.class),
				mMainServiceConnection, Context.BIND_AUTO_CREATE);

		// 注册播放接收器
		IntentFilter commandFilter = new IntentFilter();
		commandFilter.addAction("com.allaria.doss2014.emoi20.action.play_change");
		commandFilter.addAction("com.allaria.doss2014.emoi20.action.send_status");
		registerReceiver(mPlayerEvtReceiver, commandFilter);

		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_MEDIA_EJECT);
		f.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media mount and eject broadcasts carry a file URI, and a filter without this data scheme
		// would not match them.
		f.addDataScheme("file");
		registerReceiver(sdCardReceiver, f);

	}

	// 音量调整设定处理
	private float[] table = { 0.0f, 0.15f, 0.3f, 0.45f, 0.55f, 0.625f, 0.7f,
			0.75f, 0.8f, 0.85f, 0.875f, 0.9f, 0.925f, 0.95f, 0.975f, 1f };

	private void setMusicVolume() {

		// For example, bar progress 40 gives level round(8.0) = 8.
		curVolume = Math.round(volumebar.getProgress() / 5f);
		float volume;
		// Any level past the table's last index falls back to full volume.
		if (curVolume < table.length)
			volume = table[curVolume];
		else
			volume = 1.0f;

		int maxVol = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Continuing the example, level 8 gives 0.8, and with a maximum of 15 the stream is set to
		// round(12.0) = 12.
		int curVol = Math.round(maxVol * volume);
		// Flags 0 asks for no system volume UI or sound.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				(int) curVol, 0);

		// 未连接时保存音量
		if (mMainService != null) {
			// The level is stored only while the SPP link is not connected; with it connected, or
			// with MainService unbound, the stored value is left as is.
			if (mMainService.getSppStatus() != BluetoothChatService.STATE_CONNECTED)
				((MainApplication) getApplication()).setCurVolume(curVolume);
		}
	}

	// 音量调节
	private void setVolumeBar() {

		// -1 means the application has no stored level yet.
		curVolume = ((MainApplication) getApplication()).getCurVolume();

		if (curVolume != -1) {
			// 使用上次音量值
			volumebar.setProgress((int) curVolume * 5);
			// Re-derives curVolume from the bar just set and applies it to the music stream.
			setMusicVolume();
		} else {
			// 显示手机硬件上音量
			int maxVol = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int curVol = mAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Falls back to the hardware level and stores it, so later calls take the first
			// branch.
			curVolume = (int) (15f * ((float) curVol / maxVol));
			((MainApplication) getApplication()).setCurVolume(curVolume);
			volumebar.setProgress((int) curVolume * 5);
		}
	}

	// 进度条
	private static SeekBar playing_seekbar;

	/**
	 * Progress loop: each run refreshes the times and bar, then reschedules itself for 250 ms
	 * later; a touched bar, an empty path, or any exception, such as an unbound service, ends the
	 * loop.
	 */
	Runnable playProgressThread = new Runnable() {
		public void run() {

			try {
				if ((!isPlayingSeekbarTouch)
						&& (mMusicPlayerService.getMusicPath().length() >= 1)) {

					int position = mMusicPlayerService.getPosition();
					int duration = mMusicPlayerService.getDuration();
					int progress;
					// Guards against dividing by zero before the duration is known.
					if (duration == 0) {
						progress = 0;
					} else {
						// For example, a max of 100, position 30000 and duration 120000 give 25.
						progress = playing_seekbar.getMax() * position
								/ duration;
					}
					String playProgress = ConvertNum
							.milliToSecs(mMusicPlayerService.getPosition());
					// Text of 6 or more characters is not shown, so the previous value stays on
					// screen.
					if (playProgress.length() < 6) { // 00:00
						playing_progress.setText(playProgress);
					}
					String playDuration = ConvertNum
							.milliToSecs(mMusicPlayerService.getDuration());
					if (playDuration.length() < 6) { // 00:00
						playing_total_time.setText(playDuration);
					}
					playing_seekbar.setProgress(progress);

					// Schedule the next update
					mHandler.postDelayed(this, 250);
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	};

	/**
	 * One-shot refresh: runs playAction, then removes any further pending copies of itself.
	 */
	Runnable updateUIThread = new Runnable() {
		public void run() {
			playAction();
			mHandler.removeCallbacks(updateUIThread);
		}
	};

	/**
	 * Sets the title and starts or stops the progress loop according to isPlaying, then refreshes
	 * the play icon and album art.
	 */
	private void playAction() {
		if (mMusicPlayerService != null) {
			if (mMusicPlayerService.isPlaying()) {
				tf_main_music_title.setText(new StringBuilder().append(
						MusicService.getSinger()).append("--").append(MusicService.getSongname()).toString());
				mHandler.post(playProgressThread);
			} else {
				mHandler.removeCallbacks(playProgressThread);
				tf_main_music_title.setText(""); // 音乐标题
			}

			// 更改播放按钮状态
			setPlayButtonImage();
		}
	}

	// 销毁活动
	public void onDestroy() {
		// Pending runnables are removed before the receivers and services are released, so none of
		// them runs against this torn-down screen.
		super.onDestroy();
		if (D)
			Log.e(tag, "onDestroy");

		// Unbind from the services
		mHandler.removeCallbacks(playProgressThread);
		mHandler.removeCallbacks(updateUIThread);
		unregisterReceiver(mPlayerEvtReceiver);
		unregisterReceiver(sdCardReceiver);
		getApplicationContext().unbindService(mPlaybackConnection);
		// Clears the static reference so that a later instance does not see this binding's
		// service.
		mMusicPlayerService = null;
		getApplicationContext().unbindService(mMainServiceConnection);
		mMainService = null;
		
		if (tf_music_image != null) {
			tf_music_image.cancel();
			tf_music_image = null;
		}
	}

	/**
	 * 音量进度条监听
	 */
	public SeekBar.OnSeekBarChangeListener vol_onSeekBarChange = new SeekBar.OnSeekBarChangeListener() {

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}

		// Only the release is handled, so one drag sends one Bluetooth command and applies the
		// volume once.
		public void onStopTrackingTouch(SeekBar seekBar) {
			SendVolume();
			setMusicVolume();
		}
	};

	// 设置播放按钮状态
	private void setPlayButtonImage() {

		// Also refreshes the album art: the playing song's id while playing, otherwise 0, which
		// shows the bundled image.
		if (mMusicPlayerService != null) {
			if (mMusicPlayerService.getState() == MusicService.State.Playing) {
				play_button.setImageResource(R.drawable.pause_ico1);

				ReadSDLrc(mMusicPlayerService.getId()); // 显示音乐CD图片
			} else {
				// PAUSE
				play_button.setImageResource(R.drawable.play_ico1);

				ReadSDLrc(0); // 显示音乐CD图片
			}
		}
	}

	/**
	 * Volume-key throttle: set false after a key press while SPP is connected, and set true again
	 * by a volume-change broadcast.
	 */
	private boolean isSend = true; // 是否已经发送完成
	
	/**
	 * 监听点击事件
	 */
	public View.OnClickListener btn_OnClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			if (v.equals(play_button)) { // 播放按钮
				// Without an SD card only a toast appears and no command is sent.
				if (SDCardOperation.IsExistSdCard() == false) {
					Toast.makeText(MusicMainActivity.this, R.string.nosdcard,
							Toast.LENGTH_SHORT).show();
				} else {
					if (mMusicPlayerService != null) {
						if (mMusicPlayerService.isPlaying()) {
							Intent i = new Intent(
									"com.allaria.doss2014.emoi20.action.PAUSE");
							// Limits the intent to this app's package so it reaches the app's own
							// service; Android rejects implicit service intents on newer versions.
							i.setPackage(getPackageName());
							startService(i);
						} else {
							Intent i = new Intent(
									"com.allaria.doss2014.emoi20.action.TOGGLE_PLAYBACK");
							i.setPackage(getPackageName());
							startService(i);
						}
					} else {
						Intent i = new Intent(
								"com.allaria.doss2014.emoi20.action.TOGGLE_PLAYBACK");
						i.setPackage(getPackageName());
						startService(i);
					}
				}
			} else if (v.equals(prev_button)) { // 上一首
				Intent i = new Intent("com.allaria.doss2014.emoi20.action.REWIND");
				i.setPackage(getPackageName());
				startService(i);
			} else if (v.equals(next_button)) { // 下一首
				Intent i = new Intent("com.allaria.doss2014.emoi20.action.SKIP");
				i.setPackage(getPackageName());
				startService(i);
			}
			// 顺序播放
			else if (v.equals(playallbutton)) {
				if (mMusicPlayerService != null) {
					// The service is updated only when the mode actually changes.
					if (mMusicPlayerService.getPlayMode() != MusicService.PlayMode.PlayAll) {
						setPlayModeImage(MusicService.PlayMode.PlayAll);
					}
				}
			} // 随机播放
			else if (v.equals(shufflebutton)) {
				if (mMusicPlayerService != null) {
					if (mMusicPlayerService.getPlayMode() != MusicService.PlayMode.Shuffle) {
						setPlayModeImage(MusicService.PlayMode.Shuffle);
					}
				}
			} // 循环播放
			else if (v.equals(repeatbutton)) {
				if (mMusicPlayerService != null) {
					// The repeat button cycles RepeatAll → RepeatOne, and any other mode goes to
					// RepeatAll.
					if (mMusicPlayerService.getPlayMode() == MusicService.PlayMode.RepeatAll) {
						setPlayModeImage(MusicService.PlayMode.RepeatOne);
					} else {
						setPlayModeImage(MusicService.PlayMode.RepeatAll);
					}
				}
			} // 播放列表按钮
			else if (v.equals(tf_main_playlist_button)) {
				Intent serverIntent = null;
				serverIntent = new Intent(MusicMainActivity.this,
						Music_ListActivity.class);
				startActivity(serverIntent);
			}

		}
	};

	/**
	 * 根据保存的播放模式设置按钮图片
	 */
	private void setPlayMode() {

		// 获取播放模式
		curPlayMode = ((MainApplication) getApplication()).getCurPlayMode();

		// Icons follow the mode saved in the application; unlike setPlayModeImage, an unknown
		// value turns all three off.
		if (curPlayMode == MainApplication.CUR_PLAY_MODE_ALL) { // 顺序播放
			playallbutton.setImageResource(R.drawable.play_all_on);
			shufflebutton.setImageResource(R.drawable.shuffle_off);
			repeatbutton.setImageResource(R.drawable.repeat_all_off);
		} else if (curPlayMode == MainApplication.CUR_PLAY_MODE_ONE) { // 单曲播放
			playallbutton.setImageResource(R.drawable.play_all_off);
			shufflebutton.setImageResource(R.drawable.shuffle_off);
			repeatbutton.setImageResource(R.drawable.repeat_one_on);
		} else if (curPlayMode == MainApplication.CUR_PLAY_MODE_SHUFFLE) { // 随机播放
			playallbutton.setImageResource(R.drawable.play_all_off);
			shufflebutton.setImageResource(R.drawable.shuffle_onpng);
			repeatbutton.setImageResource(R.drawable.repeat_all_off);
		} else if (curPlayMode == MainApplication.CUR_PLAY_REPEAT_ALL) { // 循环播放
			playallbutton.setImageResource(R.drawable.play_all_off);
			shufflebutton.setImageResource(R.drawable.shuffle_off);
			repeatbutton.setImageResource(R.drawable.repeat_all_on);
		} else {
			playallbutton.setImageResource(R.drawable.play_all_off);
			shufflebutton.setImageResource(R.drawable.shuffle_off);
			repeatbutton.setImageResource(R.drawable.repeat_all_off);
		}
	}

	// SD卡插拔广播
	protected BroadcastReceiver sdCardReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ejecting the card stops playback, if the music service is bound, and the progress
			// loop.
			if (action.equals(Intent.ACTION_MEDIA_EJECT)) {

				Toast.makeText(MusicMainActivity.this, R.string.nosdcard,
						Toast.LENGTH_SHORT).show();
				if (mMusicPlayerService != null)
					mMusicPlayerService.stopPlaying();
				mHandler.removeCallbacks(playProgressThread);
				// The icon is reset directly, because stopping may not be followed by a
				// play_change broadcast while this screen is up.
				play_button.setImageResource(R.drawable.play_ico1);
			} else if (action.endsWith(Intent.ACTION_MEDIA_MOUNTED)) {

			}
		}
	};

	/**
	 * 通过广播发送音量命令
	 */
	private void SendVolume() {
		// Sends the bar's 0–15 level as one byte in hex text after the "VL00" prefix; for example,
		// progress 40 gives level 8, which MyUtils converts to text.
		byte m = 0;
		m = (byte) Math.round(volumebar.getProgress() / 5f);
		byte[] temp = new byte[1];
		temp[0] = m;
		byte[] bs = myUtils.bytesToHexText(temp);
		String sendString = new String(bs);

		Intent intent = new Intent();
		intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");
		intent.putExtra("sendcmd",
				"VL00" + sendString);
		sendBroadcast(intent);

	}

	/*
	 * 按键处理
	 */
	private long curTime;

	/**
	 * Volume keys move the bar by one level, send the command and apply it locally, returning true
	 * so the system does not handle them; other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;
		long tmpTimp = event.getEventTime();
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// A press is accepted when 500 ms have passed since the last accepted one or when the
			// previous command was answered.
			if (tmpTimp - curTime > 500 || isSend) {
				curTime = tmpTimp;

				float volproess = volumebar.getProgress();
				float maxProess = volumebar.getMax();

				// With a max of 75 the step is 5, so for example 40 becomes 35; the result is
				// clamped at 0.
				volproess -= maxProess / 15f;
				if (volproess < 0)
					volproess = 0;

				volumebar.setProgress(Math.round(volproess));
				SendVolume();
				setMusicVolume();

				if (mMainService != null) {
					// While the SPP link is connected, further presses wait for a
					// volume-change broadcast, which sets isSend back to true, or for the
					// 500 ms timeout.
					if (mMainService.getSppStatus() == BluetoothChatService.STATE_CONNECTED) {
						isSend = false;
					}
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (tmpTimp - curTime > 500 || isSend) {
				curTime = tmpTimp;

				float volproess = volumebar.getProgress();
				float maxProess = volumebar.getMax();

				// For example 70 + 5 = 75, and anything above the max is clamped to it.
				volproess += maxProess / 15f;
				if (volproess > maxProess)
					volproess = maxProess;

				volumebar.setProgress(Math.round(volproess));
				SendVolume();
				setMusicVolume();

				if (mMainService != null) {
					if (mMainService.getSppStatus() == BluetoothChatService.STATE_CONNECTED) {
						isSend = false;
					}
				}
			}
		} else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	/*
	 * 处理返回值
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		
		case SETTING_INTENT:
			break;
		}
	}

	// 显示当前歌曲的专辑图片
	private void ReadSDLrc(int Id) {

		// Only ids above 0 are looked up. The sixth column (index 5) is ALBUM_ID, which is passed
		// to getArtwork. An id with no row in the library shows the default art.
		if (Id > 0) {
			// Looks up the song by its MediaStore _id, asking for six columns.
			cursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media.TITLE,
							MediaStore.Audio.Media.DURATION,// 播放时长
							MediaStore.Audio.Media.ARTIST,// 歌手名
							MediaStore.Audio.Media.ALBUM,// 专辑
							MediaStore.Audio.Media.DISPLAY_NAME,// 文件全名
							MediaStore.Audio.Media.ALBUM_ID },
					"_id=?",
					new String[] { new StringBuilder().append(Id).toString() },
					null);
			// When no row matches, moveToFirst returns false and the bundled image is used.
			Bitmap bm = cursor.moveToFirst() ? getArtwork(this, Id, cursor.getInt(5), true)
					: getDefaultArtwork(this);
			cursor.close();

			tf_music_image.setImageBitmap(bm);
		} else {
			tf_music_image.setImageResource(R.drawable.tf_music_image);
		}
	}

	/**
	 * Loads album art: a negative album id goes straight to the per-song lookup, otherwise the
	 * album-art URI is decoded, with the file lookup and then the bundled image as fallbacks when
	 * no thumbnail exists.
	 */
	public static Bitmap getArtwork(Context context, long song_id,
			long album_id, boolean allowdefault) {
		Bitmap bm = null;
		if (album_id < 0) {
			// This is something that is not in the database, so get the album
			// art directly
			// from the file.
			if (song_id >= 0) {
				bm = getArtworkFromFile(context, song_id, -1);
				if (bm != null) {
					return bm;
				}
			}
			if (allowdefault) {
				return getDefaultArtwork(context);
			}
			return null;
		}
		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
		if (uri != null) {
			InputStream in = null;
			try {
				in = res.openInputStream(uri);
				return BitmapFactory.decodeStream(in, null, null);
			} catch (FileNotFoundException ex) {
				// The album art thumbnail does not actually exist.
				bm = getArtworkFromFile(context, song_id, album_id);
				if (bm != null) {
					// Bitmaps with no config are copied to RGB_565; if that copy fails and
					// defaults are allowed, the bundled image is returned instead.
					if (bm.getConfig() == null) {
						bm = bm.copy(Bitmap.Config.RGB_565, false);

						if (bm == null && allowdefault) {
							return getDefaultArtwork(context);
						}
					}
				} else if (allowdefault) {
					bm = getDefaultArtwork(context);
				}
				return bm;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException ex) {
				}
			}
		}

		// Reached only if the album-art URI could not be built.
		return null;
	}

	/**
	 * Needs at least one non-negative id: a negative album id uses the per-song album-art URI,
	 * otherwise the album URI; a missing file returns null.
	 */
	private static Bitmap getArtworkFromFile(Context context, long songid,
			long albumid) {
		Bitmap bm = null;
		if (albumid < 0 && songid < 0) {
			throw new IllegalArgumentException(
					"Must specify an album or a song id");
		}
		FileDescriptor fd = null;
		ParcelFileDescriptor pfd = null;
		try {
			if (albumid < 0) {
				Uri uri = Uri.parse("content://media/external/audio/media/"
						+ songid + "/albumart");
				pfd = context.getContentResolver()
						.openFileDescriptor(uri, "r");
				if (pfd != null) {
					fd = pfd.getFileDescriptor();
				}
			} else {
				Uri uri = ContentUris.withAppendedId(sArtworkUri, albumid);
				pfd = context.getContentResolver()
						.openFileDescriptor(uri, "r");
				if (pfd != null) {
					fd = pfd.getFileDescriptor();
				}
			}
			// Decoding happens before the descriptor is closed in finally, because fd belongs to
			// pfd.
			bm = BitmapFactory.decodeFileDescriptor(fd, null, null);
		} catch (FileNotFoundException ex) {

		} finally {
			try {
				if (pfd != null) {
					pfd.close();
				}
			} catch (IOException ex) {
			}
		}
		return bm;
	}

	/**
	 * Decodes the bundled drawable from its raw stream, closing the stream even if decoding
	 * throws.
	 */
	private static Bitmap getDefaultArtwork(Context context) {
		InputStream in = context.getResources().openRawResource(R.drawable.tf_music_image);
		try {
			return BitmapFactory.decodeStream(in, null, null);
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
			}
		}
	}

}
