/*
 * Home screen that first asks the user to pick one of four device models, stores that choice in a
 * shared preferences file, and then shows the chosen model's button grid. Most buttons open a
 * feature screen, and some also send a command broadcast to the service first. onCreate reads the
 * stored choice, registers the media-button receiver, and starts MainService either directly or
 * once the user agrees to turn Bluetooth on; with no adapter it never starts it. Feature screens
 * opened for a result come back through onActivityResult, which may reopen the music or TF screen
 * to match the application's current mode. onDestroy undoes the service start and the receiver
 * registration.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.allaria.doss2014.emoi20.music.MusicIntentReceiver;
import com.allaria.doss2014.emoi20.myutils.myMainView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity implements View.OnClickListener {

    private static String TAG = "DOSS_MainActivity";
    private static String tag = TAG;
    private boolean D = false;
    /**
     * These request codes let onActivityResult tell the Bluetooth enable prompt apart from a
     * return from a feature screen.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_ENABLE_MODE = 3;
    private BluetoothAdapter adapter = null;

    private Intent serviceIntent = null;
    private myMainView mainView = null;
    private static AudioManager mAudioManager = null;
    private ComponentName mRemoteControlClientReceiverComponent = null;
    /**
     * Opened with MODE_MULTI_PROCESS, this file keeps "isSelect" and "model" between launches.
     */
    public static String preferenccesFileName = "config";
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Values 0 to 3 pick the layout, and the value only matters while isSelect is true.
     */
    private int model = 0;
    private boolean isSelect = false;
    private LinearLayout model_0 = null, model_1 = null, model_2 = null, model_3 = null;
    private Button color_back_button = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (D) Log.e(tag, "onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        preferences = getSharedPreferences(preferenccesFileName, MODE_MULTI_PROCESS);
        editor = preferences.edit();
        // The model is read only once a choice is stored; otherwise it stays 0 and LoadLayout
        // shows the model picker.
        isSelect = preferences.getBoolean("isSelect", false);
        if (isSelect) {
            model = preferences.getInt("model", 0);
        }

        mRemoteControlClientReceiverComponent = new ComponentName(getPackageName(),
                MusicIntentReceiver.class.getName());
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Registered here and unregistered in onDestroy, so media-button events go to
        // MusicIntentReceiver while this activity exists.
        mAudioManager.registerMediaButtonEventReceiver(mRemoteControlClientReceiverComponent);
        // MainApplication leaves the adapter null on devices without Bluetooth.
        adapter = ((MainApplication) getApplication()).getmAdapter();

        if (adapter == null) {
            // No Bluetooth on this device: the home screen loads without MainService.
        } else if (!adapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The service starts later, in onActivityResult, and only if the user accepts; a
            // refusal leaves MainService unstarted.
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            setupChat();
        }

        // LoadLayout runs whether or not Bluetooth is ready, so the screen appears while the
        // enable prompt is still pending.
        LoadLayout();
    }


    /**
     * Converts a count of seconds since 2000-01-01 00:00:00, in the device's default time zone,
     * into a yyyy-MM-dd string; for example 86400 gives 2000-01-02. A date later than now returns
     * null and any exception returns an empty string, so callers must handle both.
     */
    public static String parseDate(long time) {
        String value = null;
        try {
            Calendar rightNow = Calendar.getInstance();
            Date nowtime = rightNow.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = sdf.parse("2000-01-01 00:00:00");
            long baseTime = date.getTime();

            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Multiplying by 1000L promotes the value to long first, so large second counts do not
            // overflow int.
            Date d = new Date(time * 1000L + baseTime);

            if (d.getTime() > nowtime.getTime()) {
                return null;
            }
            return sdf2.format(d);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    private void startAromaACtivity() {
        Intent serverIntent = new Intent(MainActivity.this, AromaActivity.class);
        startActivityForResult(serverIntent, REQUEST_ENABLE_MODE);
    }

    private void startMusicACtivity() {
        Intent intent = new Intent();
        // Before the music screen opens, this broadcast switches the device to its Bluetooth
        // source through the "cmdIndex" extra; the two-argument sendBroadcast helper uses the
        // "cmd" key instead.
        intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");
        intent.putExtra("cmdIndex", MainService.BT_cmd_index.BT_TURN_TO_BLUETOOTH);
        sendBroadcast(intent);
        Intent serverIntent = new Intent(MainActivity.this, MusicMainActivity.class);
        startActivityForResult(serverIntent, REQUEST_ENABLE_MODE);
    }

    private void startTFACtivity() {
        Intent intent = new Intent();
        // This follows the same pattern as the music screen, but asks for the TF source and opens
        // TF_MainActivity.
        intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");
        intent.putExtra("cmdIndex", MainService.BT_cmd_index.BT_TURN_TO_TF);
        sendBroadcast(intent);
        Intent serverIntent = new Intent(MainActivity.this, TF_MainActivity.class);
        startActivityForResult(serverIntent, REQUEST_ENABLE_MODE);
    }


    private void startAlarmActivity() {
        // Asks for the alarms, with no payload, before opening the alarm screen.
        sendBroadcast(MainService.SPP_GET_ALARM, null);
        Intent serverIntent = new Intent(MainActivity.this, AlarmActivity.class);
        startActivityForResult(serverIntent, REQUEST_ENABLE_MODE);
    }


    private void startLightActivity() {
        Intent serverIntent = new Intent(MainActivity.this, lightActivity.class);
        // Started without a result request, so returning from the light screen never triggers
        // SwitchMode.
        startActivity(serverIntent);
    }

    private void startInstructionsActivity() {
        Intent serverIntent = new Intent(MainActivity.this, InstructionsActivity.class);
        startActivity(serverIntent);
    }

    private void startBtActivity() {
        // API levels above 10 open the Bluetooth settings page directly; older ones fall back to
        // the wireless settings page.
        if (Build.VERSION.SDK_INT > 10) {
            startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
        } else {
            startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Each call replaces the whole content view, so click listeners must be attached again to the
     * new views. Models 0 and 1 share one layout with a TF button, and models 2 and 3 each get
     * their own layout with an aroma button instead. With no stored choice, the four-entry model
     * picker is shown.
     */
    private void LoadLayout() {
        if (isSelect) {
            if (model == 0 || model == 1) {
                setContentView(R.layout.h0016_activity);
                findViewById(R.id.music_button).setOnClickListener(this);
                findViewById(R.id.light_button).setOnClickListener(this);
                findViewById(R.id.tf_button).setOnClickListener(this);
                findViewById(R.id.bluetooth_button).setOnClickListener(this);
                findViewById(R.id.timer_button).setOnClickListener(this);
                findViewById(R.id.instruciton_button).setOnClickListener(this);
            } else if (model == 2 || model == 3) {
                if (model == 2) {
                    setContentView(R.layout.h0023_activity);
                } else {
                    setContentView(R.layout.h0026_activity);
                }
                findViewById(R.id.music_button).setOnClickListener(this);
                findViewById(R.id.light_button).setOnClickListener(this);
                findViewById(R.id.aroma_button).setOnClickListener(this);
                findViewById(R.id.bluetooth_button).setOnClickListener(this);
                findViewById(R.id.timer_button).setOnClickListener(this);
                findViewById(R.id.instruciton_button).setOnClickListener(this);
            }

            // Both model layouts hide test_info and offer color_back_button, which leads back to
            // the model picker.
            findViewById(R.id.test_info).setVisibility(View.INVISIBLE);

            color_back_button = (Button) findViewById(R.id.color_back_button);
            color_back_button.setOnClickListener(this);

        } else {
            setContentView(R.layout.model_activity);
            model_0 = (LinearLayout) findViewById(R.id.model_0);
            model_1 = (LinearLayout) findViewById(R.id.model_1);
            model_2 =(LinearLayout) findViewById(R.id.model_2);
            model_3 = (LinearLayout) findViewById(R.id.model_3);
            model_0.setOnClickListener(this);
            model_1.setOnClickListener(this);
            model_2.setOnClickListener(this);
            model_3.setOnClickListener(this);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys are swallowed on this screen
                return true;
        }
        // Every other key goes to the default handling, so Back still closes the activity.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // serviceIntent is set only by setupChat, so the service is stopped only if this activity
        // started it.
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }

        if (mainView != null) {
            mainView.cancel();
            mainView = null;
        }
        Intent i = new Intent("com.allaria.doss2014.emoi20.action.STOP");
        // Setting the package makes the STOP intent explicit to this app, which Android requires
        // for starting services from API 21.
        i.setPackage(getPackageName());
        startService(i);
        // This pairs with the registration in onCreate, using the same component name.
        mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlClientReceiverComponent);

    }

    /**
     * Reopens the screen for the source the application reports as current: TF opens
     * TF_MainActivity, BT opens MusicMainActivity, and any other mode, including the initial
     * CUR_MODE_NULL, stays here. Both screens are themselves started with REQUEST_ENABLE_MODE, so
     * an OK result from one can lead straight into the other.
     */
    private void SwitchMode() {
        int curMode = ((MainApplication) getApplication()).getCurMode();
        if (curMode == MainApplication.CUR_MODE_TF) {
            Intent serverIntent = new Intent(MainActivity.this, TF_MainActivity.class);
            startActivityForResult(serverIntent, REQUEST_ENABLE_MODE);
        } else if (curMode == MainApplication.CUR_MODE_BT) {
            Intent serverIntent = new Intent(MainActivity.this, MusicMainActivity.class);
            startActivityForResult(serverIntent, REQUEST_ENABLE_MODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (D) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    setupChat();
                }
                break;
            case REQUEST_ENABLE_MODE:
                if (resultCode == Activity.RESULT_OK) {
                    SwitchMode();
                }
                break;
        }
    }

    public void setupChat() {
        // The intent is kept in a field so onDestroy can stop the same service.
        serviceIntent = new Intent(this, MainService.class);
        startService(serviceIntent);
    }

    /**
     * This overload takes a numeric command and an optional payload; "cmdData" is added only when
     * it is non-null, so SPP_GET_ALARM goes out with no payload extra.
     */
    private void sendBroadcast(int cmd, byte[] cmdData) {
        Intent intent = new Intent();
        intent.setAction("com.allaria.doss2014.emoi20.action.BluetoothChat");
        intent.putExtra("cmd", cmd);
        if (cmdData != null) {
            intent.putExtra("cmdData", cmdData);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // This one-byte payload carries the chosen model number for command 64.
        byte []  sm = new byte[1];

        switch (id) {
            case R.id.music_button:
                startMusicACtivity();
                break;
            case R.id.light_button:
                startLightActivity();
                break;
            case R.id.tf_button:
                startTFACtivity();
                break;
            case R.id.bluetooth_button:
                startBtActivity();
                break;
            case R.id.timer_button:
                startAlarmActivity();
                break;
            case R.id.instruciton_button:
                startInstructionsActivity();
                break;
            case R.id.aroma_button:
                startAromaACtivity();
                break;
            case R.id.model_0:
                isSelect = true;
                model = 0;
                editor.putBoolean("isSelect", true);
                editor.putInt("model", 0);
                // commit writes synchronously before LoadLayout rebuilds the screen, and then
                // command 64 is broadcast with the model byte; for example, model_2 sends 64 with
                // payload {2}.
                editor.commit();

                sm[0] = 0;
                sendBroadcast(64, sm);

                LoadLayout();
                break;
            case R.id.model_1:
                isSelect = true;
                model = 1;
                editor.putBoolean("isSelect", true);
                editor.putInt("model", 1);
                editor.commit();
                sm[0] = 1;
                sendBroadcast(64, sm);

                LoadLayout();
                break;
            case R.id.model_2:
                isSelect = true;
                model = 2;
                editor.putBoolean("isSelect", true);
                editor.putInt("model", 2);
                editor.commit();
                sm[0] = 2;
                sendBroadcast(64, sm);

                LoadLayout();
                break;
            case R.id.model_3:
                isSelect = true;
                model = 3;
                editor.putBoolean("isSelect", true);
                editor.putInt("model", 3);
                editor.commit();
                sm[0] = 3;
                sendBroadcast(64, sm);

                LoadLayout();
                break;

            case R.id.color_back_button:
                // Only isSelect is cleared: the stored "model" stays until the next pick
                // overwrites it, and LoadLayout shows the picker again.
                isSelect = false;
                editor.putBoolean("isSelect", false);
                editor.commit();
                LoadLayout();
                break;

            default:
                break;
        }
    }


}
