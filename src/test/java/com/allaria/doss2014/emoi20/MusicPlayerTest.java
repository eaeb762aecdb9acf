package com.allaria.doss2014.emoi20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.allaria.doss2014.emoi20.Screens.image;
import static com.allaria.doss2014.emoi20.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allaria.doss2014.emoi20.music.MusicIntentReceiver;
import com.allaria.doss2014.emoi20.music.MusicService;
import com.allaria.doss2014.emoi20.music.Music_ListActivity;
import com.allaria.doss2014.emoi20.myutils.AlbumView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The phone's music player; the library is MusicLibrary's rows, the speaker the test's Speaker. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    private Speaker speaker;
    private MusicService music;

    @Before
    public void setUp() throws Exception {
        speaker = new Speaker();
        ShadowEnvironment.setExternalStorageState("mounted");
        MusicLibrary.songs.clear();
        MusicLibrary.albumArt.clear();
        MusicLibrary.add(1, "Rain", "Ana", 125000, 10);
        MusicLibrary.add(2, "Sea", "Bo", 60000, 20);
        MusicLibrary.add(3, "Wind", "Cy", 30000, 10);
        File art = File.createTempFile("album", ".png");
        art.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(art)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MusicLibrary.albumArt.put(20L, art);
        Robolectric.buildContentProvider(MusicLibrary.class).create("media");
        for (long id = 1; id <= 3; id++) {
            Uri uri = Uri.parse("content://media/external/audio/media/" + id);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(speaker.app, uri),
                    new ShadowMediaPlayer.MediaInfo((int) (id == 1 ? 125000 : id == 2 ? 60000 : 30000), 0));
        }
        music = speaker.startMusicService();
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        speaker.deliver(music);
    }

    @Test
    public void listPlaysTappedSongAndPlayerFollows() {
        Music_ListActivity list = Robolectric.buildActivity(Music_ListActivity.class).setup().get();
        Speaker.idle();
        ListView songs = list.findViewById(R.id.list_localsong_all);
        assertEquals(3, songs.getAdapter().getCount());
        View row = songs.getAdapter().getView(0, null, songs);
        assertEquals("1", ((TextView) row.findViewById(R.id.list_item_num)).getText().toString());
        assertEquals("Rain", ((TextView) row.findViewById(R.id.list_item_song_name)).getText().toString());
        assertEquals("02:05", ((TextView) row.findViewById(R.id.list_item_duration)).getText().toString());
        songs.performItemClick(row, 1, 1);
        speaker.deliver(music);
        assertTrue(list.isFinishing());
        assertEquals("Sea", MusicService.getSongname());

        MusicMainActivity player = Robolectric.buildActivity(MusicMainActivity.class).setup().get();
        Speaker.idle();
        assertEquals("Bo--Sea", text(player, R.id.tf_main_music_title));
        assertEquals(R.drawable.pause_ico1, image(player, R.id.play_button));
        assertEquals("01:00", text(player, R.id.playing_total_time));
        assertEquals("00:00", text(player, R.id.playing_progress));
        AlbumView album = player.findViewById(R.id.tf_music_image);
        assertEquals(8, album.getBmp().getWidth());
        // the same bitmap set again after a draw keeps the drawn copy
        Bitmap art = album.getBmp();
        album.draw(new Canvas(Bitmap.createBitmap(album.getWidth(), album.getHeight(), Bitmap.Config.ARGB_8888)));
        album.setImageBitmap(art);
        assertTrue(!album.getBmp().isRecycled());

        click(player, R.id.play_button);
        assertEquals(MusicService.State.Paused, music.getState());
        assertEquals("", text(player, R.id.tf_main_music_title));
        assertEquals(R.drawable.play_ico1, image(player, R.id.play_button));
        click(player, R.id.play_button);
        assertEquals(MusicService.State.Playing, music.getState());
        click(player, R.id.next_button);
        assertEquals("Cy--Wind", text(player, R.id.tf_main_music_title));
        assertTrue(album.getBmp().getWidth() > 8);
        click(player, R.id.prev_button);
        assertEquals("Bo--Sea", text(player, R.id.tf_main_music_title));

        // seek: releasing the progress bar while playing
        SeekBar progress = player.findViewById(R.id.playing_seekBar);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(progress).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(progress);
        seek.onProgressChanged(progress, 50, true);
        seek.onStopTrackingTouch(progress);
        Speaker.idle();
        assertEquals(30000, music.getPosition(), 100);

        // a card eject stops the song; with no card, play says so
        speaker.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        Speaker.idle();
        assertEquals(MusicService.State.Stopped, music.getState());
        ShadowEnvironment.setExternalStorageState("removed");
        click(player, R.id.play_button);
        assertEquals(speaker.app.getString(R.string.nosdcard), ShadowToast.getTextOfLatestToast());
        assertEquals(MusicService.State.Stopped, music.getState());
    }

    @Test
    public void playerOutlivesItsMusicService() {
        MusicMainActivity player = Robolectric.buildActivity(MusicMainActivity.class).setup().get();
        Speaker.idle();
        click(player, R.id.play_button);
        // the playing song leaves the library: the default art shows
        MusicLibrary.songs.remove(0);
        speaker.app.sendBroadcast(new Intent(MusicService.PLAY_CHANGE));
        Speaker.idle();
        assertNotNull(((AlbumView) player.findViewById(R.id.tf_music_image)).getBmp());

        for (ServiceConnection c : shadowOf(speaker.app).getBoundServiceConnections()) c.onServiceDisconnected(null);
        speaker.app.sendBroadcast(new Intent(MusicService.PLAY_CHANGE));
        Speaker.idle();
        assertEquals("", text(player, R.id.tf_main_music_title));
        SeekBar progress = player.findViewById(R.id.playing_seekBar);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(progress).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(progress);
        seek.onProgressChanged(progress, 50, true);
        seek.onStopTrackingTouch(progress);
        speaker.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        Speaker.idle();
        assertEquals(speaker.app.getString(R.string.nosdcard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playModesChooseTheNextSong() {
        MusicMainActivity player = Robolectric.buildActivity(MusicMainActivity.class).setup().get();
        Speaker.idle();
        click(player, R.id.shuffle_button);
        assertEquals(MusicService.PlayMode.Shuffle, music.getPlayMode());
        assertEquals(R.drawable.shuffle_onpng, image(player, R.id.shuffle_button));
        click(player, R.id.repeat_all_button);
        assertEquals(MusicService.PlayMode.RepeatAll, music.getPlayMode());
        assertEquals(R.drawable.repeat_all_on, image(player, R.id.repeat_all_button));
        click(player, R.id.repeat_all_button);
        assertEquals(MusicService.PlayMode.RepeatOne, music.getPlayMode());
        assertEquals(R.drawable.repeat_one_on, image(player, R.id.repeat_all_button));

        click(player, R.id.play_button);
        assertEquals("Rain", MusicService.getSongname());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(125001));
        assertEquals("Rain", MusicService.getSongname());
        assertTrue(music.isPlaying());

        click(player, R.id.play_all_button);
        assertEquals(MusicService.PlayMode.PlayAll, music.getPlayMode());
        assertEquals(R.drawable.play_all_on, image(player, R.id.play_all_button));
        click(player, R.id.prev_button);
        assertEquals("Wind", MusicService.getSongname());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30001));
        assertEquals(MusicService.State.Stopped, music.getState());
        assertEquals(R.drawable.play_ico1, image(player, R.id.play_button));
    }

    @Test
    public void volumeBarAndKeysSetPhoneAndSpeaker() throws Exception {
        MusicMainActivity player = Robolectric.buildActivity(MusicMainActivity.class).setup().get();
        Speaker.idle();
        AudioManager audio = (AudioManager) speaker.app.getSystemService(AudioManager.class);
        SeekBar bar = player.findViewById(R.id.volumebar);
        bar.setProgress(20);
        player.vol_onSeekBarChange.onStopTrackingTouch(bar);
        // not linked: the level is kept for later; table[4] = 0.55 of 15
        assertEquals(4, ((MainApplication) speaker.app).getCurVolume());
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        speaker.connect();
        bar.setProgress(50);
        player.vol_onSeekBarChange.onStopTrackingTouch(bar);
        speaker.waitToHear("VL000A");
        assertEquals(13, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        long now = SystemClock.uptimeMillis() + 1000;
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        speaker.waitToHear("VL0009");
        assertEquals(45, bar.getProgress());
        assertEquals(4, ((MainApplication) speaker.app).getCurVolume());
    }

    @Test
    public void mediaButtonsDriveMusicService() {
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_STOP};
        String[] after = {"Playing Rain", "Playing Sea", "Paused Sea", "Playing Sea", "Playing Rain", "Stopped Rain"};
        for (int k = 0; k < keys.length; k++) {
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
            button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keys[k]));
            new MusicIntentReceiver().onReceive(speaker.app, button);
            speaker.deliver(music);
            assertEquals(after[k], music.getState() + " " + MusicService.getSongname());
        }
        assertNull(shadowOf(speaker.app).getNextStartedService());
        assertNotNull(speaker.app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(speaker.app.getPackageName()), 0).get(0));
    }
}
