/*
 * Shows an instructions screen whose layout and titles depend on the "model" int in the shared
 * preferences file: model 3 gets its own layout and all other values share one. The back button
 * closes the screen.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class InstructionsActivity extends Activity implements View.OnClickListener{
	/**
	 * Always false here, so the onDestroy log never fires.
	 */
	private boolean D = false;
	private static String TAG = "aboutActivity";
	private static String tag = TAG;
	private Button back = null;
	private TextView title = null;
	private TextView title1 = null;
	private int model = 0;
	private SharedPreferences preferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // MODE_MULTI_PROCESS re-reads the stored value across processes.
        preferences =getSharedPreferences(MainActivity.preferenccesFileName,Context.MODE_MULTI_PROCESS);
        // Falls back to 0 when no model has been stored.
        model =preferences.getInt("model", 0);
        if(model ==3){
        	
        	setContentView(R.layout.h0027);//设置窗口的xml
        }else{
        	setContentView(R.layout.h0016);//设置窗口的xml
        }
		
		back = (Button)findViewById(R.id.back_button);
		back.setOnClickListener(this);
		title = (TextView)findViewById(R.id.title);
		title1 = (TextView)findViewById(R.id.title1);
		// Model 3 and any other unlisted value keep the titles from the layout unchanged.
		if(model ==0){
			title1.setVisibility(View.GONE);
		}else if(model ==1){
			title.setText("Smart Lamp Speaker－Mini\n智能情感音响灯－氛围版\nH0017");
			title1.setText("Smart Lamp Speaker－Plus\n智能情感音响灯－聆听版\nH0018");
			
		}else if(model ==2){
			title.setText("SMART MUSHROOM LAMP SPEAKER\n蘑菇智能音响灯\nH0023");
			title1.setVisibility(View.GONE);
			
		}
		
	}
	
	public void onDestroy(){
		super.onDestroy();
		if(D)Log.e(tag,"onDestroy");
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(back)){
			finish();
		}
		
	}

}
