/*
 * A TextView subclass that draws a bitmap cropped to a circle, scaled to about 64% of the view
 * width and centred on a flat background. setImageBitmap and setImageResource store the bitmap and
 * flag it for processing. The next onDraw computes the geometry once, then crops with
 * createCircleImage and scales with zoomBitmap; each of these recycles its input, so bmp ends up
 * holding only the processed copy. cancel recycles that copy. Touch-down events are declined.
 */
package com.allaria.doss2014.emoi20.myutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

public class AlbumView extends TextView{
	private static final float define_width = 1080;
	private static final float define_height = 1080;
	/**
	 * Stays -1 until the first onDraw measures the view.
	 */
	private float width = -1;
	private float height = -1;
	/**
	 * Geometry is computed only on the first draw, so later size changes do not move or resize the
	 * image.
	 */
	private boolean init_f = false;
	private Bitmap bmp = null;
	/**
	 * Remembers the bitmap last passed to setImageBitmap, while bmp is replaced by its processed
	 * copy.
	 */
	private Bitmap srcBmp = null;
	private boolean initBmp = false;
	private int albumImage_x;
	private int albumImage_y;
	private int albumImage_w;
	
	public AlbumView(Context context,AttributeSet attrs){
		super(context, attrs);
	}
	
	
	/** 
	 * 获取缩放的Bitmap
	 * @param bitmap 原始Bitmap
	 * @param w 缩放后的宽度 
	 * @param h 缩放后的高度 
	*/  
	public Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {  
	  int width = bitmap.getWidth();  
	  int height = bitmap.getHeight();  
	  Matrix matrix = new Matrix();  
	  float scaleWidht = ((float) w / width);  
	  float scaleHeight = ((float) h / height);  
	  // Takes the smaller of the two ratios to keep the aspect ratio inside w×h. For example,
	  // 400×200 into 100×100 gives ratios 0.25 and 0.5, so 0.25 is used and the result is 100×50.
	  float scale=scaleWidht > scaleHeight ? scaleHeight:scaleWidht;
	  matrix.postScale(scale, scale);  
	  Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);  
	  // The input is recycled after copying, so callers must not touch it afterwards.
	  if(!bitmap.isRecycled()){
		  bitmap.recycle();
	  }
	  return newbmp;  
	} 
	
	private Bitmap createCircleImage(Bitmap source, int min)
	{
	    final Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    // The target is a min×min square. The circle is drawn first so it acts as the mask for
	    // SRC_IN.
	    Bitmap target = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);
	    /**
	     * 产生一个同样大小的画布
	     */
	    Canvas canvas = new Canvas(target);
	    /**
	     * 首先绘制圆形
	     */
	    canvas.drawCircle(min / 2, min / 2, min / 2, paint);
	    /**
	     * 使用SRC_IN
	     */
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    /**
	     * 绘制图片
	     */
	    canvas.drawBitmap(source, 0, 0, paint);
	    // The source is drawn at (0,0), so only its top-left min×min square survives inside the
	    // circle. The source is then recycled.
	    if(!source.isRecycled()){
	    	source.recycle();
	    }
	    return target;
	}
	
	public interface OnXuanfengClickListener{  
		public void onClickListener(int m);  
	}
	 
    @SuppressLint("ClickableViewAccessibility") 
    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
        // Returning false on ACTION_DOWN declines the gesture, so this view does not receive the
        // rest of it. Other actions go to TextView handling.
        switch(event.getAction()){  
        case MotionEvent.ACTION_DOWN:
        	return false;
        }  
        return super.onTouchEvent(event);  
    } 
    
    public void cancel(){
    	System.out.println("myMusicView cancel");
    	// After this, onDraw paints only the background until a new bitmap is set.
    	if (bmp != null && !bmp.isRecycled()){
    		bmp.recycle();
    		bmp = null;
    	}
    }
	@Override
	protected void onDraw(Canvas canvas) {
		if (!init_f) {
			init_f = true;
			width = getWidth();
			height = getHeight();
			
			// With both constants 1080, height is forced equal to width whatever the view's real
			// height is.
			height = width/define_width*define_height;
			// For example, a width of 1080 gives an image width of 692.
			albumImage_w = (int) (width * 0.64074075f);
			albumImage_x = (int) ((getWidth() / 2.0f) - (albumImage_w / 2.0f));
			// Vertical centring uses the real view height. For example, a height of 1200 with w
			// 692 gives 600 - 346 = 254.
			albumImage_y = Math.round((getHeight() / 2) - (albumImage_w / 2));
			System.out.println("addCircle");
		}
		if (!initBmp) {
			if (bmp != null) {
				// The shorter side becomes the circle's diameter.
				int length = bmp.getWidth() > bmp.getHeight() ? bmp.getHeight() : bmp.getWidth();
				bmp = createCircleImage(bmp, length);
				// Since height equals width, both targets equal albumImage_w, so the circle is
				// scaled to exactly albumImage_w square.
				bmp = zoomBitmap(bmp, (int) (width * 0.64074075f), (int) (height * 0.64074075f));
			}
			initBmp = true;
		}
		
		canvas.drawColor(Color.rgb(251, 255, 255));
		if (bmp != null) {
			canvas.drawBitmap(bmp, albumImage_x, albumImage_y, null);
		}
		
	}

	public Bitmap getBmp() {
		return bmp;
	}
	/**
	 * Sets the album bitmap, recycling the previous one.
	 *
	 * @param bmp the new bitmap
	 */
	public void setImageBitmap(Bitmap bmp) {
		// Setting the same bitmap again is a no-op, even after drawing replaced it with its cropped
		// copy, so it is not recycled while still held.
		if(this.srcBmp!=bmp){
			// The previous processed bitmap is recycled before it is replaced.
			if(this.bmp!=null && !this.bmp.isRecycled()){
				this.bmp.recycle();
				this.bmp = null;
			}
			this.bmp = bmp;
			srcBmp = bmp;
			// Flags the new bitmap to be cropped and scaled on the next draw.
			initBmp = false;
			invalidate();
		}
		
	}
	/**
	 * Decodes a drawable resource and sets it as the album bitmap.
	 *
	 * @param resId the resource identifier of the drawable
	 */
	public void setImageResource(int resId) {
		Bitmap d = null;
		Resources rsrc = getResources();
		// If decoding throws, d stays null and setImageBitmap(null) clears the image. If resources
		// are null, nothing changes.
		if (rsrc != null) {
			try {
				d = BitmapFactory.decodeResource(rsrc, resId);
			} catch (Exception e) {
				Log.w("ImageView", "Unable to find resource: " + resId, e);
			}
			setImageBitmap(d);
		}
	}
	
}
