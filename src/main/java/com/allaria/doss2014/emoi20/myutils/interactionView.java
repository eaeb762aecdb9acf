/*
 * Animates coloured circles rising up the view and reports a circle's colour to a listener when it
 * is touched. A fixed palette becomes paint-and-rectangle pairs moving through three lists: a pool
 * of unused bubbles, those on screen, and those that have left the top, which refill the pool once
 * it empties. A Handler ticks every 3 ms while the view is attached, lifting each on-screen bubble
 * 2 px, retiring those past the top, counting down a random gap before launching a random pool
 * bubble from below the bottom edge, and invalidating. onMeasure sets the bubble radius those
 * ticks depend on, and onDraw paints each on-screen bubble as an oval.
 */
package com.allaria.doss2014.emoi20.myutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 *
 * 不断上升的彩色气泡，点击气泡时回调其颜色
 *
 */
public class interactionView extends View {

    /**
     * Set in onMeasure to one twelfth of the width; the launch step needs it positive.
     */
    private int radius = 0;//气泡的半径
    /**
     * Width-to-height ratio used to derive the height when it is not fixed.
     */
    private static final float define_width = 1440;
    private static final float define_height = 1225;
    private int center_x;
    private int center_y;
    private int[] colors = {
            0xffda4c48,
            0xffeeb13e,
            0xffefe389,
            0xff9fb848,
            0xff83c6dd,
            0xff9870a6,
            0xffb12f33,
            0xffe99633,
            0xfff5e836,
            0xffbacb2e,
            0xff2068a8,
            0xffe4f3fa,
            0xffd3277a,
            0xffedc037,
            0xfff1da31,
            0xffdcdd38,
            0xffbbe0dd,
            0xffccb1ba,
            0xfffae9f1,
            0xfffbe0c7,
            0xfff8f8d8,
            0xffe3ecc4,
            0xffe4f3fa,
            0xffe9eaeb
    };
    /**
     * Bubbles currently on screen, in launch order; each entry is drawn and hit-tested.
     */
    private ArrayList<myColorIco> mArray = new ArrayList<myColorIco>();
    /**
     * Pool of bubbles waiting to be launched.
     */
    private ArrayList<myColorIco> mPaintArrayList = new ArrayList<myColorIco>();
    /**
     * Bubbles that have risen off the top, kept until the pool empties.
     */
    private ArrayList<myColorIco> mPaintDeleteArrayList = new ArrayList<myColorIco>();
    private Random random = new Random();
    private OnColorChangeListener mListener = null;


    private static int WHAT_DELAY = 1;

    /**
     * Pixels still to rise before the next launch; 0 at start, so the first tick launches at once.
     */
    private int interval = 0;

    @SuppressLint("HandlerLeak")
    private Handler animationHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == WHAT_DELAY) {
                // Scheduled before doing the work, so the loop keeps running until the message is
                // removed on detach.
                animationHandler.sendEmptyMessageDelayed(WHAT_DELAY, 3);
                if (mArray.size() > 0) {
                    myColorIco sm = null;
                    for (myColorIco m : mArray) {
                        RectF s = m.mRectF;
                        s.offset(0, -2);
                        // A bubble whose bottom has passed above the top edge goes onto the exited
                        // list; the last one found in this pass is then dropped from the on-screen
                        // list.
                        if (s.bottom < 0) {
                            mPaintDeleteArrayList.add(m);
                            sm = m;
                        }
                    }
                    if (sm != null) {
                        mArray.remove(sm);
                    }
                }
                if (interval != 0) {
                    // Drops by 2 per tick, matching the 2 px rise, so interval is the vertical gap
                    // in pixels between launches.
                    interval--;
                    interval--;
                }
                if (interval <= 0) {
                    // Gap falls in [2r, 5r), at least one diameter, so consecutive bubbles do not
                    // overlap vertically; with r = 120 it is 240 to 599 px.
                    interval = random.nextInt(radius * 3) + radius * 2;
                    // Centre lies in [r, width - r), keeping the whole bubble inside the view; a
                    // 1440 px width gives 120 to 1319.
                    int centx = random.nextInt(getWidth() - radius * 2) + radius;
                    myColorIco th = mPaintArrayList.get(random.nextInt(mPaintArrayList.size()));
                    // Top edge at the view height, so the bubble starts just below the visible
                    // area.
                    th.mRectF.set(centx - radius, getHeight(), radius + centx, getHeight() + radius * 2);
                    mArray.add(th);
                    mPaintArrayList.remove(th);
                    // Once every pool bubble has been launched, the exited ones become the new
                    // pool.
                    if (mPaintArrayList.size() == 0) {
                        for (myColorIco s : mPaintDeleteArrayList) {
                            mPaintArrayList.add(s);
                        }
                        mPaintDeleteArrayList.clear();
                    }
                }

                invalidate();
            }
        }
    };


    public interactionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        for (int s : colors) {
            Paint m = new Paint();
            m.setAntiAlias(true);
            m.setStyle(Paint.Style.FILL);
            m.setColor(s);
            RectF mRectF = new RectF();
            // Every palette entry gets its own paint and reusable rectangle, and all start in the
            // pool.
            mPaintArrayList.add(new myColorIco(mRectF, m));
        }
    }

    public void setColorChangeListener(OnColorChangeListener listener) {
        mListener = listener;
    }

    public OnColorChangeListener getColorChangeListener() {
        return mListener;
    }


    /**
     * 获取颜色的回调
     */
    public interface OnColorChangeListener {
        void onColorChange(View v, int color);
    }

    /**
     * 包装类
     */
    private class myColorIco {
        /**
         * Bounds of the bubble, moved in place each tick and reset on every launch.
         */
        RectF mRectF;
        /**
         * Fill paint whose colour is reported when the bubble is touched.
         */
        Paint mPaint;

        public myColorIco(RectF mRectF, Paint mPaint) {
            this.mRectF = mRectF;
            this.mPaint = mPaint;

        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consume = false;
        float mX = event.getX();
        float mY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mArray.size() > 0) {
                    for (myColorIco s : mArray) {
                        //在布局内
                        if (mX >= s.mRectF.left && mX <= s.mRectF.right && mY >= s.mRectF.top && mY <= s.mRectF.bottom) {
                            //拿到 颜色
                            int color = s.mPaint.getColor();
                            if (mListener != null) {
                                mListener.onColorChange(interactionView.this, color);
                            }

                        }
                    }
                }

                break;
            default:
                // Actions other than ACTION_DOWN fall through to the standard View handling.
                consume = super.onTouchEvent(event);
                break;
        }
        return consume;
    }


    @Override
    protected void onAttachedToWindow() {

        // Clearing first keeps a re-attach from running two tick loops at once.
        animationHandler.removeMessages(WHAT_DELAY);
        animationHandler.sendEmptyMessage(WHAT_DELAY);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        animationHandler.removeMessages(WHAT_DELAY);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int check_width;
        int check_height;
        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (wmode == MeasureSpec.EXACTLY) {
            check_width = w;
        } else {
            check_width = w;
        }

        if (hmode == MeasureSpec.EXACTLY) {
            check_height = h;
        } else {

            // Keeps the 1440:1225 ratio; a 720 px width gives Math.round(612.5) = 613.
            check_height = Math.round(check_width / define_width * define_height);
        }
        setMeasuredDimension(check_width, check_height);
        center_x = check_width / 2;
        center_y = check_height / 2;

        // Cast before halving: a 1440 width gives (int)240.0 / 2 = 120.
        radius = (int) (check_width * 0.16666667f) / 2;


    }


    @Override
    protected void onDraw(Canvas canvas) {

        if (mArray != null && mArray.size() > 0) {
            for (myColorIco m : mArray) {
                canvas.drawOval(m.mRectF, m.mPaint);
            }
        }
    }
}
