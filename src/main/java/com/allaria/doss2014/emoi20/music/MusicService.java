/*
 * Plays either a track from the device's music list or one of four looping nature sounds through a
 * single MediaPlayer. Commands arrive as started intents in onStartCommand, while bound screens
 * read state and call stopPlaying, setTimer and SetPlayMode directly. mNature selects the source:
 * -1 means phone music indexed by mCurrent, and 0 to 3 means a nature sound; skip and rewind move
 * within whichever source is current. Every state change is broadcast as PLAY_CHANGE, and a
 * one-second Handler tick counts down the sleep timer.
 */
package com.allaria.doss2014.emoi20.music;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.allaria.doss2014.emoi20.R;

import java.util.List;
import java.util.Random;

/**
 * 播放手机上的音乐，各界面通过 com.allaria.doss2014.emoi20.action.* 启动它，或者绑定后直接调用。
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener {

	private static final String TAG = "DOSS_MusicService";
	private static final String ACTION = "com.allaria.doss2014.emoi20.action.";
	public static final String ACTION_TOGGLE_PLAYBACK = ACTION + "TOGGLE_PLAYBACK";
	public static final String ACTION_PAUSE = ACTION + "PAUSE";
	public static final String ACTION_SKIP = ACTION + "SKIP";
	public static final String ACTION_REWIND = ACTION + "REWIND";
	public static final String ACTION_STOP = ACTION + "STOP";
	public static final String ACTION_PLAY_PRESET = ACTION + "PLAY_PRESET";
	public static final String ACTION_PLAY_NATURE = ACTION + "PLAY_NATURE";
	/**
	 * Broadcast action sent on every setState call, with no extras; receivers query the bound
	 * service for details.
	 */
	public static final String PLAY_CHANGE = ACTION + "play_change";

	public enum State {
		Stopped, Preparing, Playing, Paused
	}

	public enum PlayMode {
		PlayAll, RepeatAll, Shuffle, RepeatOne
	}

	private final IBinder mBinder = new LocalBinder();
	private final Random mRandom = new Random();
	private MediaPlayer mPlayer = null;
	private List<MusicRetriever.Item> mList;
	private State mState = State.Stopped;
	private PlayMode mPlayMode = PlayMode.PlayAll;
	/**
	 * Index into mList of the last track started, or -1 before any track. Neither nature playback
	 * nor stopPlaying resets it.
	 */
	private int mCurrent = -1;
	// 自然声音：0 鸟, 1 流水, 2 海, 3 雨；-1 表示当前播放的是手机音乐
	private static final int[] NATURE_SOUNDS = { R.raw.nature_bird, R.raw.nature_water, R.raw.nature_sea,
			R.raw.nature_rain };
	private int mNature = -1;
	// 睡眠定时剩余秒数
	private int mRemainingSeconds = 0;
	private final Handler mTimerHandler = new Handler();
	/**
	 * Decrements once per second and reposts itself until the count reaches zero, then stops
	 * playback and stops rescheduling.
	 */
	private final Runnable mTimerTick = new Runnable() {
		public void run() {
			mRemainingSeconds--;
			if (mRemainingSeconds > 0) {
				mTimerHandler.postDelayed(this, 1000);
			} else {
				stopPlaying();
			}
		}
	};
	/**
	 * Static so they can be read without binding, through getSinger and getSongname; nature sounds
	 * set both to empty.
	 */
	private static String singer = "";
	private static String songname = "";

	public class LocalBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mList = new MusicRetriever(getContentResolver()).prepare();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no branch, so nothing is done.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_TOGGLE_PLAYBACK.equals(action)) {
			if (mState == State.Playing) {
				pause();
			} else if (mState == State.Paused) {
				mPlayer.start();
				setState(State.Playing);
			} else if (isActive()) {
				playNature(mNature);
			} else {
				play(mCurrent < 0 ? 0 : mCurrent);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_SKIP.equals(action)) {
			// Nature playback steps through the four sounds. Phone music picks a random track in
			// Shuffle mode and otherwise the next index, which play() wraps.
			if (isActive())
				playNature(mNature + 1);
			else if (mPlayMode == PlayMode.Shuffle)
				play(randomIndex());
			else
				play(mCurrent + 1);
		} else if (ACTION_REWIND.equals(action)) {
			// Rewind always goes to the previous index, even in Shuffle mode.
			if (isActive())
				playNature(mNature - 1);
			else
				play(mCurrent - 1);
		} else if (ACTION_STOP.equals(action)) {
			stopPlaying();
			stopSelf();
		} else if (ACTION_PLAY_PRESET.equals(action)) {
			// EXTRA_ID defaults to 0 when absent, so an intent without it plays the first track or
			// the bird sound.
			play(intent.getIntExtra("EXTRA_ID", 0));
		} else if (ACTION_PLAY_NATURE.equals(action)) {
			playNature(intent.getIntExtra("EXTRA_ID", 0));
		}
		// START_NOT_STICKY means the system does not recreate the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mTimerHandler.removeCallbacks(mTimerTick);
		stopPlaying();
		super.onDestroy();
	}

	/**
	 * 播放列表中的第index首，超出范围时首尾相接
	 */
	private void play(int index) {
		if (mList.isEmpty())
			return;
		// Wraps any int: with 10 tracks, -1 becomes 9 and 10 becomes 0. Setting mNature to -1
		// switches the source back to phone music.
		index = (index % mList.size() + mList.size()) % mList.size();
		mCurrent = index;
		mNature = -1;
		MusicRetriever.Item item = mList.get(index);
		singer = item.getArtist();
		songname = item.getTitle();
		start(item.getURI(), false);
	}

	/**
	 * 循环播放第index个自然声音，超出范围时首尾相接
	 */
	private void playNature(int index) {
		// The same wrap over four sounds: 4 gives 0, and -1 gives 3 (rain).
		mNature = (index % NATURE_SOUNDS.length + NATURE_SOUNDS.length) % NATURE_SOUNDS.length;
		singer = "";
		songname = "";
		// The raw resource is loaded through an android.resource Uri so the same start() path
		// serves both sources. Looping is on, so nature sounds never reach onCompletion.
		start(Uri.parse("android.resource://" + getPackageName() + "/" + NATURE_SOUNDS[mNature]), true);
	}

	private void start(Uri uri, boolean looping) {
		// Releasing first keeps a single MediaPlayer alive. Listeners see Preparing, then Playing
		// or Stopped.
		releasePlayer();
		setState(State.Preparing);
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(this);
			mPlayer.setLooping(looping);
			mPlayer.setDataSource(getApplicationContext(), uri);
			mPlayer.prepare();
			mPlayer.start();
			setState(State.Playing);
		} catch (Exception e) {
			Log.e(TAG, "play failed: " + uri, e);
			releasePlayer();
			setState(State.Stopped);
		}
	}

	private void pause() {
		// Does nothing unless playing, so pausing twice or while stopped changes nothing.
		if (mState == State.Playing) {
			mPlayer.pause();
			setState(State.Paused);
		}
	}

	private int randomIndex() {
		// Returns 0 on an empty list, where play() returns at once anyway.
		return mList.isEmpty() ? 0 : mRandom.nextInt(mList.size());
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Only phone tracks get here, since nature sounds loop. RepeatOne replays mCurrent,
		// Shuffle picks at random, RepeatAll wraps past the end through play(), and PlayAll stops
		// after the last track: with 5 tracks, finishing index 4 stops.
		if (mPlayMode == PlayMode.RepeatOne) {
			play(mCurrent);
		} else if (mPlayMode == PlayMode.Shuffle) {
			play(randomIndex());
		} else if (mPlayMode == PlayMode.RepeatAll || mCurrent + 1 < mList.size()) {
			play(mCurrent + 1);
		} else {
			stopPlaying();
		}
	}

	private void releasePlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	private void setState(State state) {
		mState = state;
		// Sent even when the state has not changed.
		sendBroadcast(new Intent(PLAY_CHANGE));
	}

	public void stopPlaying() {
		releasePlayer();
		setState(State.Stopped);
	}

	public List<MusicRetriever.Item> getList() {
		return mList;
	}

	public State getState() {
		return mState;
	}

	public boolean isPlaying() {
		return mState == State.Playing;
	}

	public PlayMode getPlayMode() {
		return mPlayMode;
	}

	public void SetPlayMode(PlayMode mode) {
		mPlayMode = mode;
	}

	public int getDuration() {
		// Returns 0 instead of asking the player while it is being prepared or after it has been
		// released.
		return mPlayer == null || mState == State.Preparing ? 0 : mPlayer.getDuration();
	}

	public int getPosition() {
		return mPlayer == null || mState == State.Preparing ? 0 : mPlayer.getCurrentPosition();
	}

	public void setPosition(int ms) {
		if (mPlayer != null)
			mPlayer.seekTo(ms);
	}

	public String getMusicPath() {
		// Returns an empty string while a nature sound is current, before any track has started,
		// or when there is no player.
		return mPlayer == null || mCurrent < 0 || isActive() ? "" : mList.get(mCurrent).getURI().toString();
	}

	public int getId() {
		// Returns 0 under the same conditions as getMusicPath; a media store id is cast down to
		// int.
		return mPlayer == null || mCurrent < 0 || isActive() ? 0 : (int) mList.get(mCurrent).getId();
	}

	/** 当前播放的是自然声音 */
	public boolean isActive() {
		return mNature >= 0;
	}

	public int getCurrentNatureId() {
		return mNature;
	}

	/**
	 * 睡眠定时：到时停止播放；0:00 取消定时
	 */
	public void setTimer(int hours, int minutes) {
		mTimerHandler.removeCallbacks(mTimerTick);
		// Converts to seconds (1 h 30 min gives 5400), and the first tick fires one second later.
		// Each call replaces any countdown already running, and 0:00 leaves none running.
		mRemainingSeconds = hours * 3600 + minutes * 60;
		if (mRemainingSeconds > 0)
			mTimerHandler.postDelayed(mTimerTick, 1000);
	}

	public int getRemainingSeconds() {
		return mRemainingSeconds;
	}

	public static String getSinger() {
		return singer;
	}

	public static String getSongname() {
		return songname;
	}
}
