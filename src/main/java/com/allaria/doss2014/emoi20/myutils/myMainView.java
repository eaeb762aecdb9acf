/*
 * Draws a home screen of six icon buttons in two rows of three under a logo, each with a caption,
 * and turns taps on them into numbered callbacks. onMeasure sizes the view and writes every
 * drawable's bounds as fractions of that size. onTouchEvent and onDraw both read those bounds, so
 * hit testing is only meaningful after a measure pass. One press flag per button carries state
 * between the two: touch events set and clear the flags, and onDraw dims whichever icon is
 * flagged.
 */
package com.allaria.doss2014.emoi20.myutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.allaria.doss2014.emoi20.R;

public class myMainView extends TextView {
	
	/**
	 * Callback for a completed tap; the index is 0 music, 1 reader, 2 Bluetooth, 3 timer, 4 light,
	 * 5 info.
	 */
	public interface OnXuanfengClickListener {
		/**
		 * 点击时调用
		 * @param x 被点击按钮的序号
		 */
	    void onClickListener(int x);
	}
	
	/**
	 * Reference size used only to keep the height proportional when the height is not exact, e.g.
	 * a width of 540 gives round(540 / 1082 * 1920) = 958.
	 */
	private static final float define_width = 1082;//资源参考屏幕宽度
	private static final float define_height = 1920; //资源参考屏幕高度
	
	private Paint paint = new Paint();
	private TextPaint textPaint;
	//标题
	private String bt_title=  "蓝牙";
	/**
	 * These defaults are replaced by string resources in the constructor.
	 */
	private String tf_title = "读卡";
	private String music_title= "音乐";
	private String info_title="说明";
	private String timer_title="定时";
	private String light_title="灯光";
	//图标
	private Drawable timerDrawable = null;
	/**
	 * Bounds stay unset until onMeasure runs, and the hit tests and onDraw read them.
	 */
	private Drawable infoDrawable = null;
	private Drawable tfDrawable = null;
	private Drawable musicDrawable = null;
	private Drawable lightDrawable = null;
	private Drawable btDrawable = null;
	private Drawable logoDrawable = null;
	//点击事件
	private OnXuanfengClickListener mOnClickListener = null;
	//flag
	boolean flag = false;
	/**
	 * Press flags set by ACTION_DOWN (at most one per down), cleared on moving out, on ACTION_UP
	 * and on ACTION_CANCEL.
	 */
	private boolean music_press_f = false;
	private boolean tf_press_f = false;
	private boolean bt_press_f = false;
	private boolean timer_press_f = false;
	private boolean light_press_f = false;
	private boolean info_press_f = false;
	
	public void setOnXuanfengClickListener(OnXuanfengClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}
	/**
	 * Clears whatever listener is set, whichever argument is passed.
	 */
	public void removeOnXuanfengClickListener(OnXuanfengClickListener listener){
		mOnClickListener = null;
	}
	
	/**
	 * 检查音乐按钮
	 * @param X
	 * @param Y
	 * @return 如果点击区域在音乐区内，则返回true
	 */
	private boolean checkMusicButton(float X,float Y){
		// Hit test that counts all four edges as inside, e.g. with left 154 and side 201 both
		// X=154 and X=355 hit. The five checks below work the same way on their own drawables.
		return !((X<musicDrawable.getBounds().left || X>musicDrawable.getBounds().right) 
				|| (Y<musicDrawable.getBounds().top || Y>musicDrawable.getBounds().bottom));
	}
	/**
	 * 检查蓝牙按钮
	 * @param X
	 * @param Y
	 * @return 如果点击区域在蓝牙区内，则返回true
	 */
	private boolean checkbtButton(float X,float Y){
		return !((X<btDrawable.getBounds().left || X>btDrawable.getBounds().right) 
				|| (Y<btDrawable.getBounds().top || Y>btDrawable.getBounds().bottom));
	}
	/**
	 * 检查Tf按钮
	 * @param X
	 * @param Y
	 * @return 如果点击区域在Tf区内，则返回true
	 */
	private boolean checktfButton(float X,float Y){
		return !((X<tfDrawable.getBounds().left || X>tfDrawable.getBounds().right) 
				|| (Y<tfDrawable.getBounds().top || Y>tfDrawable.getBounds().bottom));
	}
	/**
	 * 检查定时按钮
	 * @param X
	 * @param Y
	 * @return 如果点击区域在定时区内，则返回true
	 */
	private boolean checkTimerButton(float X,float Y){
		return !((X<timerDrawable.getBounds().left || X>timerDrawable.getBounds().right) 
				|| (Y<timerDrawable.getBounds().top || Y>timerDrawable.getBounds().bottom));
	}
	/**
	 * 检查灯光按钮
	 * @param X
	 * @param Y
	 * @return 如果点击区域在灯光区内，则返回true
	 */
	private boolean checkLightButton(float X,float Y){
		return !((X<lightDrawable.getBounds().left || X>lightDrawable.getBounds().right) 
				|| (Y<lightDrawable.getBounds().top || Y>lightDrawable.getBounds().bottom));
	}
	/**
	 * 检查帮助按钮
	 * @param X
	 * @param Y
	 * @return 如果点击区域在帮助区内，则返回true
	 */
	private boolean checkInfoButton(float X,float Y){
		return !((X<infoDrawable.getBounds().left || X>infoDrawable.getBounds().right) 
				|| (Y<infoDrawable.getBounds().top || Y>infoDrawable.getBounds().bottom));
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the down, move, up and cancel cases are handled here. Every case that does not
		// return falls through to TextView's handling at the end.
		switch(event.getAction()){
		// Buttons are tested in the order music, reader, Bluetooth, timer, light, info, and only
		// the first hit is flagged. A miss returns false so the view does not claim the gesture. A
		// hit returns true so the later events of the gesture are delivered here.
		case MotionEvent.ACTION_DOWN:
			if(checkMusicButton(event.getX(),event.getY())){//点中音乐按钮
				music_press_f=true;
				invalidate();
			}else if(checktfButton(event.getX(),event.getY())){
				tf_press_f=true;//点中tf按钮
				invalidate();
			}else if(checkbtButton(event.getX(),event.getY())){//点中蓝牙按钮
				bt_press_f=true;
				invalidate();
			}else if(checkTimerButton(event.getX(),event.getY())){//点中定时按钮
				timer_press_f=true;
				invalidate();
			}else if(checkLightButton(event.getX(),event.getY())){//点中灯光按钮
				light_press_f=true;
				invalidate();
			}else if(checkInfoButton(event.getX(),event.getY())){//点中帮助按钮
				info_press_f=true;
				invalidate();
			}else{
				return false;
			}
			return true;
		// Only the first set flag, in the same order, is checked. Moving back onto the button does
		// not set it again, so the tap stays cancelled.
		case MotionEvent.ACTION_MOVE: //划出按钮表示取消点击
			if(music_press_f){
				if(!checkMusicButton(event.getX(),event.getY())){
					music_press_f=false;
					invalidate();
				}
			}else if(tf_press_f){
				if(!checktfButton(event.getX(),event.getY())){
					tf_press_f=false;
					invalidate();
				}
			}else if(bt_press_f){
				if(!checkbtButton(event.getX(),event.getY())){
					bt_press_f=false;
					invalidate();
				}
			}else if(timer_press_f){
				if(!checkTimerButton(event.getX(),event.getY())){
					timer_press_f=false;
					invalidate();
				}
			}else if(light_press_f){
				if(!checkLightButton(event.getX(),event.getY())){
					light_press_f=false;
					invalidate();
				}
			}else if(info_press_f){
				if(!checkInfoButton(event.getX(),event.getY())){
					info_press_f=false;
					invalidate();
				}
			}
			break;
		// Fires the callback for the first set flag, if a listener is registered. When the finger
		// moved off the button first, its flag is already clear and no callback happens.
		case MotionEvent.ACTION_UP:
			if(music_press_f){
				if(mOnClickListener!=null){
					mOnClickListener.onClickListener(0);//每个按钮回调不同的序号
				}
			}else if(tf_press_f){
				if(mOnClickListener!=null){
					mOnClickListener.onClickListener(1);
				}
			}else if(bt_press_f){
				if(mOnClickListener!=null){
					mOnClickListener.onClickListener(2);
				}
			}else if(timer_press_f){
				if(mOnClickListener!=null){
					mOnClickListener.onClickListener(3);
				}
			}else if(light_press_f){
				if(mOnClickListener!=null){
					mOnClickListener.onClickListener(4);
				}
			}else if(info_press_f){
				if(mOnClickListener!=null){
					mOnClickListener.onClickListener(5);
				}
			}
			// After a press, all flags are cleared and the icon is redrawn undimmed. Returning
			// true consumes the up, so TextView never sees it. With no flag set, the event goes on
			// to super.
			if(music_press_f||tf_press_f||bt_press_f||
					timer_press_f||light_press_f||info_press_f){//刷新视图，复位flag
				music_press_f=false;
				tf_press_f=false;
				bt_press_f=false;
				timer_press_f=false;
				light_press_f=false;
				info_press_f=false;
				invalidate();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture clears every press without a click.
			music_press_f=false;
			tf_press_f=false;
			bt_press_f=false;
			timer_press_f=false;
			light_press_f=false;
			info_press_f=false;
			invalidate();
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);

	}

	/**
	 * The only constructor takes an AttributeSet. It loads the caption size and grey colour, the
	 * six localized titles and the seven drawables that onMeasure positions and onDraw paints.
	 */
	public myMainView(Context context, AttributeSet attrs) {

		super(context, attrs);
		Resources res = getResources();
		textPaint = new TextPaint();
		textPaint.setTextSize(res.getDimensionPixelSize(R.dimen.main_activity_title_size));
		textPaint.setColor(Color.rgb(95, 93, 93));
		bt_title=res.getString(R.string.main_title_bluetooth);
		tf_title=res.getString(R.string.main_title_reader);
		light_title=res.getString(R.string.main_title_light);
		timer_title=res.getString(R.string.main_title_timer);
		music_title=res.getString(R.string.main_title_music);
		info_title=res.getString(R.string.main_title_info);
		infoDrawable = res.getDrawable(R.drawable.info_ico);
		timerDrawable = res.getDrawable(R.drawable.time_ico);
		tfDrawable = res.getDrawable(R.drawable.tf_ico);
		musicDrawable = res.getDrawable(R.drawable.music_ico);
		lightDrawable = res.getDrawable(R.drawable.light_ico);
		btDrawable = res.getDrawable(R.drawable.bt_ico);
		logoDrawable = res.getDrawable(R.drawable.logo_ico);
	}


	public void cancel() {
	}
		

/**
 * Besides reporting the size, this lays out the whole screen. Any resize moves the icons and their
 * touch areas together.
 */
@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        // Get the width measurement
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // Calculate the control width (and height) 和拥有这个View 的控件有关系
        int mWidth=0,mHeight=0;
        if (widthMode == MeasureSpec.EXACTLY) {
        	// We were told how big to be
            mWidth = widthSize;
        } else {
                // Whatever the mode, the width is the size from the spec.
                mWidth = widthSize;
        }
        // With an exact height the grid fractions apply to that height as given, so the aspect
        // ratio is not enforced.
        if (heightMode == MeasureSpec.EXACTLY) {
        	// We were told how big to be
            mHeight = heightSize;
        } else {
            //Enforce that our height is proportional to out width
            mHeight = Math.round( (float)mWidth / define_width  * define_height);
        }
        
        // Must run before returning from onMeasure. The later lines only position drawables.
        setMeasuredDimension(mWidth, mHeight);
        
        // 有了这个以后 就可以 -----  设置每个按钮的位置。
        //各个按钮2行x3列排列。
        float change = 0.18669131f;
        // Each icon is a square whose side is a fraction of the width, e.g. a width of 1080 gives
        // (int) 201.63 = 201.
        int width_hight = (int) (mWidth*change);// 每个图标的大小
        // 按钮离边界距离参数
        float y_line0 = 0.40833333f;
        float y_line1 = 0.59062500f;
        float x_row0 = 0.14325324f;
        float x_row1 = 0.41312385f;
        float x_row2 = 0.68391865f;
        
        // Casting truncates, e.g. with width 1080 and height 1000 the rows are at y 408 and 590
        // and the columns at x 154, 446 and 738.
        int line0_y = (int) (y_line0*mHeight) ;
        int line1_y = (int) (y_line1*mHeight) ;
        int row0_x = (int) (x_row0*mWidth) ;
        int row1_x = (int) (x_row1*mWidth) ;
        int row2_x = (int) (x_row2*mWidth) ;

        
        // Top row left to right: music, light, Bluetooth. Bottom row: reader, timer, info. The
        // indices in onTouchEvent follow the flags, not this order.
        infoDrawable.setBounds(row2_x,line1_y, row2_x + width_hight, line1_y + width_hight);
        timerDrawable.setBounds(row1_x,line1_y, row1_x + width_hight, line1_y + width_hight);
        tfDrawable.setBounds(row0_x,line1_y, row0_x + width_hight, line1_y + width_hight);
        musicDrawable.setBounds(row0_x,line0_y, row0_x + width_hight, line0_y + width_hight);
        lightDrawable.setBounds(row1_x,line0_y, row1_x +  width_hight, line0_y + width_hight);
        btDrawable.setBounds(row2_x,line0_y, row2_x + width_hight, line0_y + width_hight);

        // The logo's left and top are fractions of the width and height. Its own size is 0.3346 of
        // the width by 0.0469 of the height, so it stretches with the view's aspect ratio.
        logoDrawable.setBounds(
        		(int)(0.33271718f*mWidth),
        		(int)(0.1546875f*mHeight),
        		(int)(0.33271718f*mWidth + 0.3345656f*mWidth),
        		(int)(0.1546875f*mHeight + 0.046875f*mHeight));
    }

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(Color.WHITE);


		paint.setStrokeWidth(6);
		float x, y;
		// Fills the whole canvas, covering anything TextView would draw.
		canvas.drawColor(Color.rgb(251, 255, 255));

		//先画logo
		logoDrawable.draw(canvas);
		
		//画其它按钮
		paint.setAlpha(Math.round(paint.getAlpha() * 0.3F));
		// A pressed icon gets alpha round(255 * 0.3) = 77. The else branch is needed because a
		// drawable keeps its alpha, and without it the icon would stay dimmed after release.
		if(bt_press_f){
			//按钮按下，改变按钮的透明度
			btDrawable.setAlpha(Math.round(255f * 0.3f));
		}else{
			btDrawable.setAlpha(255);
		}
		btDrawable.draw(canvas);
		// Centres the caption under the icon. The baseline sits a third of the icon height below
		// its bottom, e.g. 67 px for a 201 px icon.
		x = btDrawable.getBounds().centerX() - textPaint.measureText(bt_title) / 2;
		y = btDrawable.getBounds().bottom + btDrawable.getBounds().height()/3.0F;
		canvas.drawText(bt_title, x, y, textPaint);
		
		// The other five icons repeat the same dim, draw and caption steps with their own flag,
		// drawable and title.
		if(music_press_f){
			musicDrawable.setAlpha(Math.round(255f * 0.3f));
		}else{
			musicDrawable.setAlpha(255);
		}
		musicDrawable.draw(canvas);
		x = musicDrawable.getBounds().centerX() - textPaint.measureText(music_title) / 2;
		y = musicDrawable.getBounds().bottom + musicDrawable.getBounds().height()/3.0F;
		canvas.drawText(music_title, x, y, textPaint);
		
		if(light_press_f){
			lightDrawable.setAlpha(Math.round(255f * 0.3f));
		}else{
			lightDrawable.setAlpha(255);
		}
		lightDrawable.draw(canvas);
		x = lightDrawable.getBounds().centerX() - textPaint.measureText(light_title) / 2;
		y = lightDrawable.getBounds().bottom + lightDrawable.getBounds().height()/3.0F;
		canvas.drawText(light_title, x, y, textPaint);
		
		if(tf_press_f){
			tfDrawable.setAlpha(Math.round(255f * 0.3f));
		}else{
			tfDrawable.setAlpha(255);
		}
		tfDrawable.draw(canvas);
		x = tfDrawable.getBounds().centerX() - textPaint.measureText(tf_title) / 2;
		y = tfDrawable.getBounds().bottom + tfDrawable.getBounds().height()/3.0F;
		canvas.drawText(tf_title, x, y, textPaint);
		
		if(timer_press_f){
			timerDrawable.setAlpha(Math.round(255f * 0.3f));
		}else
		{
			timerDrawable.setAlpha(255);
		}
		timerDrawable.draw(canvas);
		x = timerDrawable.getBounds().centerX() - textPaint.measureText(timer_title) / 2;
		y = timerDrawable.getBounds().bottom + timerDrawable.getBounds().height()/3.0F;
		canvas.drawText(timer_title, x, y, textPaint);
		
		// Info is drawn last of the six icons, and as with the others only the press flags change
		// how it looks.
		if(info_press_f){
			infoDrawable.setAlpha(Math.round(255f * 0.3f));
		}else{
			infoDrawable.setAlpha(255);
		}
		infoDrawable.draw(canvas);
		x = infoDrawable.getBounds().centerX() - textPaint.measureText(info_title) / 2;
		y = infoDrawable.getBounds().bottom + infoDrawable.getBounds().height()/3.0F;
		canvas.drawText(info_title, x, y, textPaint);	
	}

}
