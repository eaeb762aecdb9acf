/*
 * Sleep-time picker screen that shows six duration images, highlights the one matching the current
 * value and lets the user change it before sending it. onCreate reads the starting minutes and the
 * high-level flag, hides the three longest options when that flag is set, and passes the start
 * value through setCurTime. setCurTime caps the value and calls updateUI to redraw the highlight,
 * and every option tap goes through the same pair. Done sends the value and closes; cancel closes
 * without sending.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Sleep-time picker. It receives "curTime" and "curHighLevel", and on done broadcasts MESSAGE_SET_MINUTE with
 * the chosen minutes.
 */
public class MinuteActivity extends Activity implements View.OnClickListener {

    private static String TAG = "aboutActivity";
    private static String tag = TAG;

    private boolean D = false;

    private ImageView time_60, time_120, time_180, time_240, time_360, time_540;

    private TextView done, cancel;

    /**
     * The chosen minutes start at 60 and are replaced from the "curTime" extra, which also
     * defaults to 60 when absent.
     */
    private int curTime = 60;
    /**
     * When true, the cap is 180 minutes and only the 60, 120 and 180 options stay visible.
     */
    private boolean curHighLevel = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.enter_minute);

        curTime = getIntent().getIntExtra("curTime", 60);
        curHighLevel = getIntent().getBooleanExtra("curHighLevel", false);


        time_60 = (ImageView) findViewById(R.id.time_60);
        time_120 = (ImageView) findViewById(R.id.time_120);
        time_180 = (ImageView) findViewById(R.id.time_180);
        time_240 = (ImageView) findViewById(R.id.time_240);
        time_360 = (ImageView) findViewById(R.id.time_360);
        time_540 = (ImageView) findViewById(R.id.time_540);

        done =  (TextView) findViewById(R.id.done);
        cancel =  (TextView) findViewById(R.id.cancel);

        done.setOnClickListener(this);
        cancel.setOnClickListener(this);

        time_60.setOnClickListener(this);
        time_120.setOnClickListener(this);
        time_180.setOnClickListener(this);
        time_240.setOnClickListener(this);
        time_360.setOnClickListener(this);
        time_540.setOnClickListener(this);

        if (curHighLevel) {
            time_540.setVisibility(View.GONE);
            time_360.setVisibility(View.GONE);
            time_240.setVisibility(View.GONE);
        }
        setCurTime(curTime);

    }

    /**
     * Resets all six images to their unselected drawables, then marks one by bucketing curTime at
     * 90, 150, 210, 270 and 330. For example, 300 falls in level 4 and selects time_360, while 360
     * reaches level 5 and selects time_540.
     */
    private void updateUI() {
        time_60.setImageResource(R.drawable.time_60);
        time_120.setImageResource(R.drawable.time_120);
        time_180.setImageResource(R.drawable.time_180);
        time_240.setImageResource(R.drawable.time_240);
        time_360.setImageResource(R.drawable.time_360);
        time_540.setImageResource(R.drawable.time_540);

        int lev;


        if(curTime < 90) lev = 0;
        else if(curTime < 150) lev = 1;
        else if(curTime < 210) lev = 2;
        else if(curTime < 270) lev = 3;
        else if(curTime < 330) lev = 4;
        else lev = 5;

        switch (lev) {
            case 1:
                time_120.setImageResource(R.drawable.time_120_select);
                break;
            case 2:
                time_180.setImageResource(R.drawable.time_180_select);
                break;
            case 3:
                time_240.setImageResource(R.drawable.time_240_select);
                break;
            case 4:
                time_360.setImageResource(R.drawable.time_360_select);
                break;
            case 5:
                time_540.setImageResource(R.drawable.time_540_select);
                break;
            default:
                time_60.setImageResource(R.drawable.time_60_select);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(D) Log.e(tag, "onDestroy");
    }

    /**
     * Clamps the value to 540 minutes, or to 180 when curHighLevel is set, then redraws. For
     * example, a start value of 240 with curHighLevel becomes 180 and highlights time_180. Values
     * below 60 are not raised and fall into the first bucket.
     */
    private void setCurTime(int time) {
        int defaultTime = 540;
        if (curHighLevel) {
            defaultTime = 180;
        }

        if(time > defaultTime) time = defaultTime;

        if(curTime != time) {
            curTime = time;
        }
        updateUI();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.time_60: {
                setCurTime(60);
                break;
            }
            case R.id.time_120: {
                setCurTime(120);
                break;
            }
            case R.id.time_180: {
                setCurTime(180);
                break;
            }
            case R.id.time_240: {
                setCurTime(240);
                break;
            }
            case R.id.time_360: {
                // The time_360 image sends 300 minutes and time_540 sends 360; these land in
                // updateUI's levels 4 and 5, so the tapped image is the one highlighted.
                setCurTime(300);
                break;
            }
            case R.id.time_540:{
                setCurTime(360);
                break;
            }
            case R.id.cancel:{
                finish();
                break;
            }
            case R.id.done: {
                Intent intent = new Intent();
                intent.setAction("com.allaria.doss2014.emoi20.action.send_message");

                // The broadcast carries curTime even if no option was tapped: the starting value,
                // capped in onCreate.
                intent.putExtra("cmd", MainService.MESSAGE_SET_MINUTE);
                intent.putExtra("minute", curTime);
                sendBroadcast(intent);
                finish();
                break;
            }
            default:
                break;
        }
    }


}
