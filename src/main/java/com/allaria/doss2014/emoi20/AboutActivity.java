/*
 * Shows a fixed about screen whose only action is a back button that closes the activity.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class AboutActivity extends Activity implements View.OnClickListener
{
	private static String aboutActivityName = "aboutActivity";
	private static String logTag = aboutActivityName;
	private boolean logEnabled = false;

	private Button backButton = null;
		
	@Override
	public void onClick(View v) {
		if(v.equals(backButton)){
			this.finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar has to be removed before setContentView, because window features cannot be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		
		backButton = (Button)findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// logEnabled is false and nothing here changes it, so this log line is skipped.
		if (logEnabled) {
			Log.e(logTag, "onDestroy");
		}
	}
}
