/*
 * Draws a two-state switch as a pill-shaped track with a round knob: checked fills the track and
 * puts the knob on the right, unchecked outlines the track and puts the knob on the left. The
 * constructor reads titles, text size and padding from XML, sets the text size and then builds the
 * stroke paint. onMeasure lazily builds one-line layouts for the titles, sizes the view from them
 * unless the size is exact, and fills the two rectangles that onDraw uses. A completed touch flips
 * the state and reports it to the listener, while setChecked on its own only redraws.
 */
package com.allaria.doss2014.emoi20.myutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.allaria.doss2014.emoi20.R;

/**
 * 自定义开关样式
 * 
 */
public class SegmentedCircle extends CompoundButton{
	private Paint mPaint;
	private Layout mL_Layout = null;
	private Layout mR_Layout = null;
	/**
	 * Padding read from the padding attribute; it sets extra height in onMeasure and shifts the
	 * knob by half its value in onDraw.
	 */
	private float 	padding = 0f;
	/**
	 * Track outline, inset by half the stroke width so the 3 px border is not clipped at the view
	 * edges.
	 */
	private RectF mRectf = new RectF();
	private RectF mFillRectf = new RectF();
	/**
	 * Fixed pixel gap between the knob and the track edge, separate from the padding attribute.
	 */
	private int PADDING = 3;
	
	CharSequence titleLeft = "";
	CharSequence titleRight = "";
	TextPaint mTextPaint = null;
	private boolean mChecked = false;
	private OnCheckedChangeListener mOnClickListener = null;

	public SegmentedCircle(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentedCircle);

		float txtSize = 15.0f;
		
		final int count = a.getIndexCount();
		padding = 0;
		int attr = 0;
		
		// Only attributes actually set in XML are visited, so unset ones keep the defaults of 15
		// text size and 0 padding.
		for ( int i = 0; i < count; ++i ) {
			attr = a.getIndex(i);
				switch ( attr ) {
				case R.styleable.SegmentedCircle_titleLeft:
					titleLeft = a.getText(attr);
					break;
				case R.styleable.SegmentedCircle_titleRight:
					titleRight = a.getText(attr);
					break;
				case R.styleable.SegmentedCircle_textSize:
					txtSize = a.getDimension(attr, 15.0f);
					break;
				case R.styleable.SegmentedCircle_padding:
					padding = a.getDimension(attr, 0f);
					break;
				default:
					break;

				}
			}
			// Recycled only after every read above, since the TypedArray cannot be used
			// afterwards.
			a.recycle();

			setRawTextSize(txtSize);
			init();
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
        // Redraws only on a real change, and no listener is called from here.
        if (mChecked != checked) {
            mChecked = checked;
            invalidate();           
        }
	}
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener mOnClickListener) {
		this.mOnClickListener = mOnClickListener;
	}
	
    public void removeOnCheckedChangeListener(OnCheckedChangeListener mOnClickListener) {
        this.mOnClickListener = null;
    }

	private void setRawTextSize(float size) {
        // Clearing the cached layouts makes the next onMeasure rebuild them at the new size.
        if (size != mTextPaint.getTextSize()) {
            mTextPaint.setTextSize(size);

            clearTitleLayouts();
            requestLayout();
            invalidate();
        }
	}

	private void clearTitleLayouts() {
		mL_Layout = null;
		mR_Layout = null;
	}
	
	private void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(3);
	}
	
	private boolean isPress = false;
	private boolean prePress = false;
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int check_width;
		int check_height;
		int wmode = MeasureSpec.getMode(widthMeasureSpec);
		int hmode = MeasureSpec.getMode(heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
				
		// Layouts are built here only when null, which is after construction, after a text size
		// change, or every pass when the title is empty.
		if(mL_Layout==null) {
			if( titleLeft != null && titleLeft.length()>0 ) {
				int tmpWidth = (int) mTextPaint.measureText(titleLeft, 0, titleLeft.length());
				
				mL_Layout = new StaticLayout(titleLeft, mTextPaint
					, tmpWidth ,Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			} else {
				mL_Layout=null;
			}
		}
		
		if(mR_Layout==null) {
			if( titleRight != null && titleRight.length()>0 ) {
				int tmpWidth = (int) mTextPaint.measureText(titleRight, 0, titleRight.length());
				
				mR_Layout = new StaticLayout(titleRight, mTextPaint
					, tmpWidth ,Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			} else {
				mR_Layout=null;
			}
		}
		
		if(wmode==MeasureSpec.EXACTLY) {
			check_width = w;
		} else {
			check_width = 0;
			if(mR_Layout != null) {
				check_width += mR_Layout.getWidth();
			}
			
			if(mL_Layout!=null) {
				check_width += mL_Layout.getWidth();
			}
			
			// Adds three widths of "A" as room for the knob; with "A" at 10 px and titles at 40
			// and 30 px the width becomes 100.
			check_width += Math.round(mTextPaint.measureText("A") * 3);
		}
		
		if(hmode==MeasureSpec.EXACTLY) {
			check_height = h;
		} else {
			int leftHeight = mL_Layout != null ? mL_Layout.getHeight() : 0;
			int rightHeight = mR_Layout != null ? mR_Layout.getHeight() : 0;
			// With title heights 20 and 18 and padding 5 this gives 30.
			check_height = Math.round(Math.max(leftHeight, rightHeight)+padding*2);
		}

		setMeasuredDimension(check_width, check_height);
		float border = mPaint.getStrokeWidth() / 2;
		mRectf.set(border, border, check_width - border, check_height - border);
		mFillRectf.set(0, 0, check_width, check_height);
	}	

	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN returns true, which keeps the rest of the gesture coming to this view.
		boolean consumed = false;
		
		float X = event.getX();
		float Y = event.getY();
		switch(event.getAction()){
		case MotionEvent.ACTION_MOVE:
			// The press counts only while the finger is on the half the knob would move to: the
			// left half when checked, the right half when not.
			if (isChecked()) {
				if (X <= getWidth() / 2) {
					isPress = true;
				} else {
					isPress = false;
				}
			} else {
				if (X >= getWidth() / 2) {
					isPress = true;
				} else {
					isPress = false;
				}
			}
			// prePress holds the last state redrawn, so a move redraws only when the press state
			// flips.
			if(prePress != isPress){
				prePress = isPress;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_DOWN:			
			isPress = true;
			consumed = true; 
			if(prePress != isPress){
				prePress = isPress;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Toggles whenever the press flag is still set or the release lands inside the view
			// bounds.
			if (isPress || (X >= 0 && X <= getWidth() && Y >= 0 && Y <= getHeight())) {
				setChecked(!isChecked());
				if (mOnClickListener != null) {
					mOnClickListener.onCheckedChanged(this, isChecked());
				}

				invalidate();
			}
			isPress = false;
			prePress = false;
			break;
		}
        return consumed;
	}

	public void cancel() {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The paint is shared and left in stroke style by the previous draw, so style and colour
		// are reset first.
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.FILL);
		
		// Integer maths: a height of 30 gives radius 15 - 6 = 9.
		int radius = getHeight()/2-PADDING*2;

		if (isChecked()) {
			mPaint.setColor(Color.rgb(155, 187, 57));
			canvas.drawRoundRect(mFillRectf, getHeight()/2, getHeight()/2, mPaint);
			mPaint.setColor(Color.WHITE);
			// Knob centre sits PADDING + radius + padding/2 in from the right edge; with width
			// 100, radius 9 and padding 0 that is x = 88.
			canvas.drawCircle(getWidth() - PADDING - radius - padding / 2, getHeight() / 2, radius, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.rgb(148, 148, 148));
			canvas.drawCircle(getWidth() - PADDING - radius - padding / 2, getHeight() / 2, radius, mPaint);
		} else {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.rgb(148, 148, 148));
			canvas.drawRoundRect(mRectf, getHeight()/2, getHeight()/2, mPaint);
			mPaint.setColor(Color.WHITE);
			mPaint.setStyle(Paint.Style.FILL);
			// Mirrors the checked case from the left edge: 3 + 9 + 0 puts the centre at x = 12.
			canvas.drawCircle(PADDING + radius + padding / 2, getHeight() / 2, radius, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.rgb(148, 148, 148));
			canvas.drawCircle(PADDING + radius + padding / 2, getHeight() / 2, radius, mPaint);			
		}    
	}
}
