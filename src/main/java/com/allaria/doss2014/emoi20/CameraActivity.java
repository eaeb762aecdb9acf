/*
 * Shows a full-screen camera preview and, when the capture button is tapped, takes one JPEG,
 * averages the colour at the centre of the picture, shows it in an image view and broadcasts it.
 * SurfaceCallBack owns the camera's life: it opens and configures the camera when the surface
 * appears and releases it when the surface goes. onDestroy releases it as well. The capture
 * button, the picture callback, the touch handler and the autofocus callback share the camera
 * field and two flags. isUpdate allows one capture at a time, and isFinishFocus allows one
 * autofocus at a time.
 */
package com.allaria.doss2014.emoi20;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;

public class CameraActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "takepicture";
	
	private View mLayout;
	private ImageView mButtonTake;
	private SurfaceView mSurfaceView;
	/**
	 * Set in surfaceCreated and reset to null on failure, surface loss or destroy, so every user
	 * checks it for null first.
	 */
	private Camera camera = null;
	/**
	 * True from takePicture until the picture callback has handled the frame, so extra taps in
	 * between do nothing.
	 */
	private boolean isUpdate = false;
	/**
	 * True while no autofocus is pending; cleared before each autoFocus call and set back only by
	 * mAutoFocus.
	 */
	private boolean isFinishFocus = true;
	private ImageView dcolor_image = null;
	private RelativeLayout buttonlayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera_activity);
		mButtonTake = (ImageView) findViewById(R.id.buttontake);
		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
		dcolor_image = (ImageView) findViewById(R.id.dcolor_image);
		buttonlayout = (RelativeLayout) findViewById(R.id.buttonlayout);
		buttonlayout.setOnClickListener(this);
		
		// Fixes the surface buffer at 176x144; the camera preview size is set separately to
		// 640x480 in surfaceCreated.
		mSurfaceView.getHolder().setFixedSize(176, 144);
		mSurfaceView.getHolder().setKeepScreenOn(true);
		mSurfaceView.getHolder().addCallback(new SurfaceCallBack());

		mButtonTake.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isUpdate) {
					if (camera != null) {
						isUpdate = true;
						camera.takePicture(null, null,
								new MyPictureCallBack());
					}
				}

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private final class SurfaceCallBack implements SurfaceHolder.Callback {

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		public void surfaceCreated(SurfaceHolder holder) {
			try {
				int camersa = android.hardware.Camera.getNumberOfCameras();
				System.out.println("cameasa:" + camersa);
				// Camera.open throws a RuntimeException if the camera is busy or missing; the catch
				// below releases whatever was opened.
				camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
				System.out.println("cameasa:" + camera);
				Camera.Parameters param = camera.getParameters();
				Log.i(TAG, param.flatten());
				// An unsupported size makes setParameters throw a RuntimeException, which the
				// catch below handles by releasing the camera.
				param.setPreviewSize(640, 480); // 640*480
				System.out.println("video-size-values:"
						+ param.get("video-size-values"));
				param.setPictureSize(640, 480);
				param.setJpegQuality(80);
				camera.setParameters(param);
				camera.setPreviewDisplay(holder);
				// Rotates only the on-screen preview; the JPEG bytes given to onPictureTaken are
				// not rotated.
				camera.setDisplayOrientation(90);
				camera.startPreview();
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				if (camera != null) {
					camera.release();
					camera = null;
				}
			}

		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (camera != null) {
				camera.release();
				camera = null;
			}
		}

	}

	private final class MyPictureCallBack implements Camera.PictureCallback {

		@SuppressLint("NewApi")
		public void onPictureTaken(byte[] data, Camera camera) {

			try {
				Bitmap bitmap = BitmapFactory
						.decodeByteArray(data, 0, data.length);

				// A side longer than 5 keeps the offsets of -2..+2 inside the bitmap; with width
				// 6, for example, center_x is 3 and the columns read are 1 to 5.
				if ((bitmap != null)&& bitmap.getWidth()>5&&bitmap.getHeight()>5) {
					// average a 5-pixel cross around the image center
					int center_y =bitmap.getHeight()/2;
					int center_x =bitmap.getWidth()/2;
					int r =0;
					int g =0;
					int b =0;
					// Each pass reads one pixel of the horizontal arm and one of the vertical arm,
					// which gives 10 samples; at i=2 both reads hit the centre, so the centre
					// counts twice.
					for(int i=0;i<5;i++){
						int color =bitmap.getPixel(center_x+i-2, center_y);
						r =r +Color.red(color);
						g =g +Color.green(color);
						b =b +Color.blue(color);
						color =bitmap.getPixel(center_x, center_y+i-2);
						r =r +Color.red(color);
						g =g +Color.green(color);
						b =b +Color.blue(color);
						
					}
					// Each channel sum is at most 10*255=2550, so dividing by 10 always gives a
					// value from 0 to 255.
					r =r/10;
					g =g/10;
					b =b/10;
			         int color =Color.rgb(r, g, b);
					dcolor_image.setBackgroundColor(color);
					Intent intent = new Intent();  
					intent.setAction("com.allaria.doss2014.emoi20.action.send_light_status");
					// The extra holds the packed ARGB int from Color.rgb, with alpha always 255.
					intent.putExtra("color", color);
					intent.putExtra("status_change_code", 1);
					CameraActivity.this.sendBroadcast(intent);

				}
				isUpdate = false;
				// The preview stops once a picture is taken, so it must restart here before the
				// next capture; autofocus then starts only if none is pending.
				camera.startPreview();
				if (isFinishFocus) {
					isFinishFocus = false;
					camera.autoFocus(mAutoFocus);
				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Ignores success and only marks focusing as finished, so a failed focus can be retried.
	 */
	private final Camera.AutoFocusCallback mAutoFocus = new Camera.AutoFocusCallback() {

		public void onAutoFocus(boolean success, Camera camera) {
			isFinishFocus = true;
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every ACTION_DOWN, even when no focus starts because the camera is closed or a
		// focus is still running.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isFinishFocus) {
				if (camera != null) {
					isFinishFocus = false;
					camera.autoFocus(mAutoFocus);
				}
			}

			return true;
		}
		return super.onTouchEvent(event);
	}

	public void onClick(View v) {
	}
}
