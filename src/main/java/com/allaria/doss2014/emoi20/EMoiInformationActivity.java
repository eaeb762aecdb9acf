/*
 * Shows app information: the stored version string, a link to the online store, an entry to the
 * about screen and a back button that finishes. Values come from the preferences file named by
 * MainActivity.preferenccesFileName. Clicks on the about and store entries are handled by
 * AboutEmClickListener and OnlineStoreClickListener.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class EMoiInformationActivity extends Activity implements View.OnClickListener
{
	private static String aboutActivityName = "aboutActivity";
	private static String logTag = aboutActivityName;
	private boolean logEnabled = false;

	private Button backButton = null;
	private TextView versionText;
	private SharedPreferences preferences;
	private boolean selected = false;

	// True when the current locale's language code ends with "zh"
	static boolean isChineseLocale(EMoiInformationActivity activity) {
		return activity.getResources().getConfiguration().locale.getLanguage().endsWith("zh");
	}
		
	@Override
	public void onClick(View v) {
		if(v.equals(backButton)){
			this.finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.information);
		
		backButton = (Button)findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		versionText = (TextView)findViewById(R.id.version);
		// MODE_MULTI_PROCESS makes the file be reread, so values written by another process are
		// seen.
		preferences = this.getSharedPreferences(MainActivity.preferenccesFileName, Context.MODE_MULTI_PROCESS);
		selected = preferences.getBoolean("isSelect", false);
		String version = preferences.getString("version", "");
		// An empty or missing version leaves the layout's own text in place.
		if(!version.equals("")){
			this.versionText.setText(version);
		}
		this.findViewById(R.id.about_em).setOnClickListener(new AboutEmClickListener(this));
		TextView tv = (TextView)findViewById(R.id.on_line_store);
		tv.setOnClickListener(new OnlineStoreClickListener(this)); 
		// LinkMovementMethod lets links inside the store text respond to taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (logEnabled) {
			Log.e(logTag, "onDestroy");
		}
	}
}
