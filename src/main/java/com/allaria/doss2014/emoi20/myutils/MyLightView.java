/*
 * Draws a round control and turns touches on it into a progress value and a button click.
 * onMeasure derives the center and every size from fixed fractions of the measured width and
 * height. Touch handling and drawing both read those values, so measuring has to happen before
 * either works. A press inside the central disc acts as a button and reports click type 2 on
 * release. A press on the surrounding ring starts a drag, in which each change of angle moves
 * progress between 0 and maxProgress and is reported through OnSeekChangeListener. onDraw shows
 * progress as a green wedge of a grey disc, with one of two labels on the center button depending
 * on whether progress is zero.
 */
package com.allaria.doss2014.emoi20.myutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.allaria.doss2014.emoi20.R;

public class MyLightView  extends View {
	
	//------　定義された幅と高さ
	static private final float define_width = 1440;
	/**
	 * Only the 1440:1225 ratio of these two is used: onMeasure applies it to the width when the
	 * parent does not fix the height exactly.
	 */
	static private final float define_height = 1225;
	
	//------　フィールド
	private RectF mButtonRectF = new RectF();
	private RectF mButton1RectF = new RectF();
	private Drawable lightSliderDrawable = null;
	/**
	 * Set by onMeasure; until the first measure they are zero, so hit tests and drawing work off
	 * the top-left corner.
	 */
	private int center_x,center_y;
	private int light_ico1_w,light_ico1_h;
	private int light_ico2_w,light_ico2_h;
	private int light_ico3_w,light_ico3_h;
	private String info = "";
	/**
	 * The -1 values are replaced in init from dimension resources.
	 */
	private int mTextSize = -1;
    private int mTextMargin = -1;
    private int mTextOnOffSize = -1;
	
	private Paint mCirclePaint;
	private TextPaint textPaint;
	private Paint paint;
	/**
	 * Cached label layout, rebuilt by createLayout only when the shown label changes.
	 */
	private StaticLayout powerLayout = null;
	private RectF mTempRectF = new RectF();
	/**
	 * Holds a single segment rebuilt on each measure; onDraw strokes it as the marker for zero
	 * progress.
	 */
	private Path  path;
	
	//-------
	private int maxProgress = 210;
	private int progress;
	
	//-------
	private OnSeekChangeListener mListener = null;
	private OnMyClickListener mOnClickListener = null;
	
	/**
	 * tf_press_f stays true only while a press that began in the center disc stays inside it.
	 * bt_press_f stays true from a ring press until ACTION_UP or ACTION_CANCEL.
	 */
	private boolean tf_press_f = false;
	private boolean bt_press_f = false;
	
	/**
	 * preDegrees is the angle at which progress last changed during the current drag, and
	 * curDegrees is the latest angle read.
	 */
	private float preDegrees = 0.0f,curDegrees;
	
	private String light_on;
	private String light_off;
	/**
	 * Always one of light_on or light_off once drawn, which lets onDraw compare it by reference.
	 */
	private String light_title = null;
	
	// 構造
	public MyLightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	// 初期化
	private void init() {
		Resources res = getResources();
		
		textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		path =new Path();
		paint  = new Paint();
	    paint.setAntiAlias(true);
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setColor(Color.BLACK);
	    paint.setStrokeWidth(4);
		
		mCirclePaint = new Paint();
		mCirclePaint.setColor(Color.rgb(213,218,221));
		mCirclePaint.setAntiAlias(true);
		mCirclePaint.setStrokeWidth(6);
		mCirclePaint.setStyle(Paint.Style.FILL);
		
		mTextSize = res.getDimensionPixelSize(R.dimen.light_message_size);
		mTextMargin = res.getDimensionPixelSize(R.dimen.light_message_margin);
		mTextOnOffSize = res.getDimensionPixelSize(R.dimen.light_on_off_size);
		
		light_on = res.getString(R.string.light_on);
		light_off = res.getString(R.string.light_off);
		
	    info = res.getString(R.string.light_info);
		lightSliderDrawable = res.getDrawable(R.drawable.light_slider_ico);
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------
	// クリック接口
	public interface OnMyClickListener {		
		/**
		 * The only value this view passes is 2, for a tap released inside the center disc.
		 */
		void onClickListener(int clickType);
	}
	
	// クリック接口設定
	public void setOnMyClickListener(OnMyClickListener onClickListener) {
		this.mOnClickListener = onClickListener;
	}

	// クリック接口ハズシ
	public void removeOnMyClickListener(OnMyClickListener onClickListener) {
		this.mOnClickListener = null;
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------
	// ボタンをチェック
	private boolean checkbtButton(float X, float Y) {		
		// A hit is on the ring when the distance from the center lies between the two radii. For a
		// width of 720, light_ico2_w = 156 and light_ico1_w = 467, so distances from 78 to 233
		// pixels count.
		double c = Math.hypot(Math.abs(X - center_x), Math.abs(Y - center_y));
		return (((light_ico2_w/2) <= c) && (c <= (light_ico1_w/2)));
	}
	
	// 角度をチェック
	private float checkDegrees(float x,float y) {
		float degrees;
	    // atan2(dx, -dy) gives the clockwise angle from straight up, shifted into 0..360. Adding
	    // 90 then moves 0 to the left side: up gives 90, right 180, down 270 and left 360. This
	    // matches onDraw, whose wedge starts at the left and grows clockwise.
	    degrees = (float) (((float) (Math.toDegrees(Math.atan2(x - center_x, center_y - y)) + 360)) % 360);
	    if(degrees < 0) degrees += (Math.PI * 2);
	    
	    degrees += 90.0f;
	    if (degrees > 360.0f) degrees -= 360.0f;
	    
	    return degrees;
	}
	
	// 中央ボタンをチェック
	private boolean checktfButton(float X, float Y) {
		double c = Math.hypot(Math.abs(X - center_x), Math.abs(Y - center_y));
		// For a width of 720 this is any distance up to 78 pixels from the center.
		return (c <= (light_ico2_w/2));
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------
	@SuppressLint("ClickableViewAccessibility") // onTouchEvent
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		   
		float x = event.getX();
	    float y = event.getY();
	    
	    switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	// The center is tested first, so a touch exactly on the radius light_ico2_w/2,
	        	// which passes both tests, counts as a center press.
	        	if(checktfButton(event.getX(),event.getY())) {
	                tf_press_f = true;
	                invalidate();
	                // イベント終り
	                return true;
	            }
	        	if(checkbtButton(event.getX(),event.getY())) {
	                bt_press_f = true;
	                // The starting angle is recorded so the first move measures its change from
	                // the point where the finger went down.
	                preDegrees = checkDegrees(x,y);
	                
	                if (mListener != null)
						mListener.onStartTrackingTouch(this);
	                
	                invalidate();
	                // イベント終り
	                return true;
	        	}
	        	
	        	// Returning false on ACTION_DOWN means Android delivers no further events of this
	        	// gesture to the view.
	        	return false;
	        	
	        case MotionEvent.ACTION_UP:
	        	// The click fires only if the press never left the center disc, because
	        	// ACTION_MOVE clears tf_press_f once it does.
	        	if ((tf_press_f)&&(mOnClickListener != null)) {
	        		mOnClickListener.onClickListener(2);
	        	}
	        	
	            if ((tf_press_f) || (bt_press_f)) {
	            	if ((bt_press_f) && (mListener != null))
						mListener.onStopTrackingTouch(this);
	            	
	            	tf_press_f = false;
	            	bt_press_f = false;
	            	
	            	invalidate();
	            	
	            	return true;
	            }
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	if (tf_press_f) {
	        		if (checktfButton(event.getX(),event.getY()) == false) {
	            		tf_press_f = false;
	                    invalidate();
	        		}
	            } else {
	            	if (bt_press_f) {
	            		curDegrees = checkDegrees(x,y);
	            		float  difference,tmpdifference;
	                    // difference is the absolute angle change between the last applied angle
	                    // and the current one.
	                    if( preDegrees > curDegrees )
	                        difference = preDegrees - curDegrees;
	                    else 
	                        difference = curDegrees - preDegrees;
	                    
	                    tmpdifference = 360.0f - difference;
	                    // The shorter way round the circle is used as the amount. For example,
	                    // going from 359 to 2 degrees gives difference 357 but an amount of 3.
	                    if (tmpdifference > difference) tmpdifference = difference;
	                    float tmpValue = getMaxProgress() * (tmpdifference / 360.0f);
	                    // Moves smaller than one step are not applied, and preDegrees is kept.
	                    // Several small moves therefore add up until they reach one step.
	                    if(tmpValue >= 1.0f) {
	                    	float  curVal = getProgress();
	                    	// A difference over 180 means the finger crossed the 0/360 point at
	                    	// the left. An angle now below 180 means it went clockwise past that
	                    	// point, so progress rises. From 359 to 2 with max 210, progress rises
	                    	// by 210 * 3 / 360 = 1.75, which rounds to a change of 2.
	                    	if(difference > 180.0f) {
	                    		if(curDegrees < 180.0f) {
	                    			curVal = curVal + tmpValue;
	                    			if (curVal > getMaxProgress()) curVal = getMaxProgress();
	                    		} else {
	                    			curVal = curVal - tmpValue;
	                    			if (curVal < 0) curVal = 0;
	                    		}
	                    	} else {
	                    		if (preDegrees < curDegrees) {
	                    			curVal = curVal + tmpValue;
	                    			if (curVal > getMaxProgress()) curVal = getMaxProgress();
	                    		} else {
	                    			curVal = curVal - tmpValue;
	                    			if (curVal < 0) curVal = 0;
	                    		}
	                    	}
	                    	// Drag changes are reported with userInput false. Only setProgress
	                    	// passes true.
	                    	setProgressAndUpdata(Math.round(curVal),false);
	                    	preDegrees = curDegrees;
	                    }
	                    
	                    invalidate();
	                    return false;
	            	}
	            }
	            break;
	        case MotionEvent.ACTION_CANCEL:
	        	// A cancelled gesture ends the press and the tracking, without a click.
	        	if ((bt_press_f) && (mListener != null))
					mListener.onStopTrackingTouch(this);
	        	tf_press_f = false;
	        	bt_press_f = false;
	        	invalidate();
	        	break;
	    }
	    
	    // Presses outside both areas, and releases with nothing pressed, fall through to the
	    // default View handling.
	    return super.onTouchEvent(event);
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------
	public void cancel() {
		System.out.println("myMusicView cancel");
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);		
		int width, height;

		// 幅と高さ
		if (widthMode == MeasureSpec.EXACTLY)
			width = widthSize;
		else {
			width = widthSize;
		}
		if (heightMode == MeasureSpec.EXACTLY)
			height = heightSize;
		else
			height = Math.round(width / define_width * define_height);
		
		// For a width of 720 and a height that is not exact, the height is round(720 / 1440 *
		// 1225) = 613 and the center is (360, 306).
		setMeasuredDimension(width, height);
		
		center_x = width / 2;
		center_y = height / 2;

		// The slider drawable is centered horizontally in a strip along the top edge, about 71% of
		// the width wide and 23% of the height tall.
		int lightSliderDrawable_w = (int) (width * 0.70763886f);
		int lightSliderDrawable_h = (int) (height * 0.23020408f);
		lightSliderDrawable.setBounds(center_x - lightSliderDrawable_w / 2, 0, center_x + lightSliderDrawable_w / 2, lightSliderDrawable_h);
		
		light_ico1_w = (int) (width * 0.6493056f);
		light_ico1_h = (int) (height * 0.7632653f);
		
		light_ico2_w = (int) (width * 0.21666667f);
		light_ico2_h = (int) (height * 0.25469387f);
				
		// mButtonRectF bounds the center button disc, the same area checktfButton tests.
		// mButton1RectF is slightly larger and is painted white behind it to form a border.
		mButtonRectF.set(center_x - light_ico2_w / 2, center_y - light_ico2_h / 2, center_x + light_ico2_w / 2, center_y + light_ico2_h / 2);
		mButtonRectF.offset(0, 0);
		
		light_ico3_w = (int) (width * 0.23402777f);
		light_ico3_h = (int) (height *  0.27510205f);
		mButton1RectF.set(center_x - light_ico3_w / 2, center_y - light_ico3_h / 2, center_x + light_ico3_w / 2, center_y + light_ico3_h / 2);
		mButton1RectF.offset(0, 0);
		
		textPaint.setColor(Color.rgb(81,84,85));
		
		// mTempRectF bounds the large disc. Its horizontal radius equals the ring's outer hit
		// radius.
		mTempRectF.set(center_x - light_ico1_w / 2, center_y - light_ico1_h / 2, center_x + light_ico1_w / 2, center_y + light_ico1_h / 2);
		mTempRectF.offset(0, 0);
		
		path.reset();
		// The segment runs along the horizontal center line, from the disc's left edge to the
		// button's left edge, where zero progress starts.
		path.moveTo(mTempRectF.left, center_y);
		path.lineTo(mButtonRectF.left, center_y);
		path.close();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {	
		
		mCirclePaint.setAlpha(255);
		mCirclePaint.setColor(Color.rgb(213,218,221));
	    // A full grey disc is drawn first so the wedge drawn over it shows how much progress
	    // remains.
	    canvas.drawArc(mTempRectF, -180, 360, true, mCirclePaint);  
	    
	    mCirclePaint.setColor(Color.rgb(171,199,52));
	    // The wedge starts at the left and sweeps clockwise by progress / maxProgress of a turn.
	    // For example, 105 of 210 gives 180 degrees, which covers the top half.
	    canvas.drawArc(mTempRectF, -180, (((float)progress/(float)maxProgress)*360.0f), true, mCirclePaint);
	    
		paint.setAlpha(255);
	    paint.setColor(Color.rgb(171,199,52));
	    canvas.drawPath(path, paint);
	    
		// 透明パートを描く
		paint.setAlpha((int) Math.round(paint.getAlpha() * 0.30f));
		lightSliderDrawable.draw(canvas);
								
		mCirclePaint.setColor(Color.WHITE);
		canvas.drawArc(mButton1RectF, 0, 360, true,mCirclePaint);  

		mCirclePaint.setColor(Color.rgb(171,199,52));
        if (tf_press_f) {
        	
        	// While pressed, the button is drawn at 30% alpha, round(76.5) = 77, so the white disc
        	// beneath shows through. setColor on the next draw restores full alpha.
        	mCirclePaint.setAlpha(Math.round(255 * 0.3f));
        	canvas.drawArc(mButtonRectF, 0, 360, true,  mCirclePaint);
        	
        } else {
        	canvas.drawArc(mButtonRectF, 0, 360, true,  mCirclePaint);
        }
        
        textPaint.setColor(Color.rgb(170,173,175));
        textPaint.setTextSize(mTextSize);
        // The info text is centered horizontally, with its baseline mTextMargin pixels above the
        // bottom of the view.
        canvas.drawText(info, center_x - textPaint.measureText(info) / 2.0f, getHeight() - mTextMargin, textPaint);	
        
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(mTextOnOffSize);
        String tmp = (progress == 0) ? light_off : light_on;
        // tmp is always one of the two cached strings, so comparing references spots a switch
        // between "on" and "off" labels without comparing characters.
        if ((powerLayout == null) || (light_title != tmp))
        	createLayout(tmp);

        canvas.save();
        // The layout is moved so that the label block is centered on the button.
        canvas.translate(center_x - powerLayout.getWidth() / 2, center_y - powerLayout.getHeight() / 2);
        powerLayout.draw(canvas);
        canvas.restore();
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------
	private void createLayout(String txt) {
		light_title = txt;
		// The layout width is the rounded-up measured text width, so the label stays on one line
		// in most cases.
		powerLayout = new StaticLayout(light_title, textPaint, (int) Math.ceil(textPaint.measureText(light_title)), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
	}
	//--------------------------------------------------------------------------------------------------------------------------------

	//--------------------------------------------------------------------------------------------------------------------------------
	private void setProgressAndUpdata(int curValue,boolean userInput) {
		// Listeners hear only of real changes, so setting the same value twice sends one callback.
		if (progress != curValue) {
			 progress = curValue;
			 if (mListener != null)
				 mListener.onProgressChange(this,  this.progress,userInput);
		}
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------
	public int getMaxProgress() {
		return this.maxProgress;
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------
	public void setMaxProgress(int max) {
		maxProgress = max;
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------
	public int getProgress() {
		return this.progress;
	}

	public void setProgress(int progress) {
		// The value is stored as given and reported with userInput true. The view is then redrawn
		// whether or not the value changed.
		setProgressAndUpdata(progress, true);
	    invalidate();
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------
	public interface OnSeekChangeListener {
		public void onProgressChange(View view, int newProgress, boolean userInput);

		public void onStartTrackingTouch(View view);

		public void onStopTrackingTouch(View view);
	}
	//--------------------------------------------------------------------------------------------------------------------------------
	public void setSeekBarChangeListener(OnSeekChangeListener listener) {
		mListener = listener;
	}

	public OnSeekChangeListener getSeekBarChangeListener() {
		return mListener;
	}

}
