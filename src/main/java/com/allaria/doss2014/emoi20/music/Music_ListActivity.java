/*
 * Shows the songs held by MusicService in a list and sends the tapped position back to that
 * service as a play request before closing. onCreate binds to the service through a static
 * ServiceConnection. When the binder arrives, the service's item list is stored in a static field
 * and the list's adapter is told to refresh. onStart reads the list again if the service is
 * already connected. The anonymous adapter reads that static list each time it builds a row. A
 * cursor-based adapter subclass formats rows from either MediaStore columns or custom
 * "url"/"songname" columns, depending on a layout index.
 */
package com.allaria.doss2014.emoi20.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.allaria.doss2014.emoi20.R;
import com.allaria.doss2014.emoi20.myutils.ConvertNum;

import java.io.File;
import java.util.List;

public class Music_ListActivity extends Activity implements View.OnClickListener {
	public static final String KEY_ALBUM = "album";
	public static final String KEY_SINGER = "singer";
	public static final String KEY_SONGNAME = "songname";
	public static final String KEY_URL = "url";
	public static final String KEY_RATE = "rate";
	private static String TAG = Music_ListActivity.class.getSimpleName();
	private static String tag = TAG;
	private static ListView local_list_all;
	private static final int LOCALSONG_LAYOUT = 1;

	private Button music_list_back_button;
	private static Cursor mLocalCursor = null;
	private static List<MusicRetriever.Item> Items = null;

	LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.music_list);
		Log.w(tag, "onCreate");
		inflater = LayoutInflater.from(this);
		music_list_back_button = (Button) findViewById(R.id.music_list_back_button);
		music_list_back_button.setOnClickListener(this);
		// Binding is done on the application context rather than on the activity, so it is not
		// tied to this activity's lifecycle. Rows appear only after onServiceConnected delivers
		// the list.
		getApplicationContext().bindService(new Intent(this, MusicService.class),
				mPlaybackConnection, Context.BIND_AUTO_CREATE);
		local_list_all = (ListView) findViewById(R.id.list_localsong_all);
		// The adapter field is initialised when the instance is built, before onCreate runs. It
		// reports zero rows until Items is filled.
		local_list_all.setAdapter(adapter);
		local_list_all.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position is sent as EXTRA_ID. It matches the index in the service's list
				// because the adapter shows Items in list order. setPackage limits this implicit
				// intent to this app.
				Intent i = new Intent("com.allaria.doss2014.emoi20.action.PLAY_PRESET");
				i.putExtra("EXTRA_ID", position);
				i.setPackage(getPackageName());
				startService(i);
				Music_ListActivity.this.finish(); 
			}

		});
	}

	@Override
	public void onClick(View v) {
		if (v.equals(music_list_back_button)) {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// On the first start the connection may not have arrived yet, so the list is left for
		// onServiceConnected. On later starts Items is refreshed straight from the service.
		if(mMusicPlayerService!=null){
			Items = mMusicPlayerService.getList();
			Log.w(tag, "Items:"+Items.size());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocalCursor != null) {
			mLocalCursor = null;
		}
		// The static view is cleared only if it belongs to this instance, so a newer instance's
		// list is not dropped when an older one is destroyed.
		if (local_list_all != null && local_list_all.getContext() == this) {
			local_list_all = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes both volume keys, so their default volume handling does not run
		// on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
				keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private static MusicService mMusicPlayerService = null;
	/**
	 * The connection is static and shared by every instance. On connect it stores the service and
	 * its list, then refreshes whichever list view is currently registered.
	 */
	private static ServiceConnection mPlaybackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mMusicPlayerService = ((MusicService.LocalBinder) service).getService();
			Items = ((MusicService.LocalBinder) service).getService().getList();
			System.out.println("have music:" + Items.size());
			// local_list_all is null once onDestroy has cleared it, so the refresh is skipped
			// then.
			if (local_list_all != null) {
				((BaseAdapter) local_list_all.getAdapter()).notifyDataSetChanged();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "Disconnected");
			mMusicPlayerService = null;
		}
	};
	BaseAdapter adapter = new BaseAdapter(){

		@Override
		public int getCount() {
			// Zero rows while Items is null, so getView never indexes a missing list.
			return Items != null ? Items.size():0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the song item.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled rows are reused, so every field below is set on each call to overwrite the
			// old row's values.
			if (convertView == null) {
				view = inflater.inflate(R.layout.list_musicitem, null);
			}

			MusicRetriever.Item getItem = Items.get(position);
			TextView num = (TextView) view.findViewById(R.id.list_item_num);
			// The shown number is 1-based: position 0 displays "1".
			num.setText(position+1+"");
			String uri = getItem.getURI().toString();
			String songname = null;
			TextView list_item_song_name = (TextView) view
					.findViewById(R.id.list_item_song_name);
			songname = getItem.getTitle();
			// Fall back to the file name when the track has no title
			if (songname == null || "".equals(songname)) {
				// The URI string is treated as a file path; if no file exists there the title is
				// left empty.
				File uri_file = new File(uri);
				if (uri_file.exists()) {
					songname = uri_file.getName();
				} else {
					songname = "";
				}
			}
			if (songname != null) {
				list_item_song_name.setText(songname);
			}
			TextView list_item_duration = (TextView) view.findViewById(R.id.list_item_duration);
			// Duration is shown as mm:ss, for example 185000 ms becomes "03:05".
			list_item_duration.setText(ConvertNum.milliToSecs(getItem.getDuration()));
			return view;
		}

	};


	/**
	 * layoutindex 1 selects MediaStore DATA/TITLE columns. Any other value selects the
	 * "url"/"songname" columns.
	 */
	class MusicListAdapter extends SimpleCursorAdapter {

		private int layoutindex = 0;
		public MusicListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int l) {
			super(context, layout, c, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
			// An empty or null cursor shows a toast and leaves layoutindex at 0, so the custom
			// column names apply.
			if (c == null || c.getCount() < 1) {
				Toast.makeText(Music_ListActivity.this, R.string.emptylist,
						Toast.LENGTH_SHORT).show();
			} else {
				layoutindex = l;
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			int h = cursor.getPosition();
			// Rows alternate colours: even cursor positions are white and odd ones light grey.
			if (h % 2 == 0) {
				view.setBackgroundColor(Color.WHITE);
			} else {
				view.setBackgroundColor(Color.rgb(245, 245, 245));
			}
			TextView num = (TextView) view.findViewById(R.id.list_item_num);
			num.setText(cursor.getPosition()+1+"");
			String url = cursor.getString(cursor.getColumnIndex(layoutindex == 1 ? MediaStore.Audio.Media.DATA : "url"));// 歌曲的url
			String songname = null;
			TextView list_item_song_name = (TextView) view
					.findViewById(R.id.list_item_song_name);
			songname = cursor.getString(cursor.getColumnIndex(layoutindex == 1 ? MediaStore.Audio.Media.TITLE : "songname"));// 歌曲的歌名
			// Here a missing file yields null, so the title TextView is left untouched rather than
			// set to an empty string.
			if (songname == null || "".equals(songname)) {
				File uri_file = new File(url);
				if (uri_file.exists()) {
					songname = uri_file.getName();
				} else {
					songname = null;
				}
			}
			if (songname != null) {
				list_item_song_name.setText(songname);
			}
		}

	}

}
