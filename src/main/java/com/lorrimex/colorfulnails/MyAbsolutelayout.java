package com.lorrimex.colorfulnails;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

/**
 * The drawing layout: it holds the hand pictures and paints the finger's strokes over them with
 * the brush mPaint.
 */
public class MyAbsolutelayout extends AbsoluteLayout {

	// The brush; DrawActivity sets its colour and stroke width.
	public static Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// The paint layer: mPaint paints on mBitmap, and mdrawBitmap is shown over the hands.
	public static Bitmap mBitmap;
	public static Bitmap mdrawBitmap;

	private Canvas mCanvas;
	private Rect frame;
	private float lastX, lastY;

	static {
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public MyAbsolutelayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Sizes the picture frame to DrawActivity's drawing area and makes the paint layer for it.
	public Rect changeToPicture() {
		// DrawActivity.width and height must already be set and above zero, or Bitmap.createBitmap
		// throws.
		frame = new Rect(0, 0, DrawActivity.width, DrawActivity.height);
		getLayoutParams().width = frame.width();
		getLayoutParams().height = frame.height();
		mBitmap = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
		// mdrawBitmap is the same object as mBitmap, so strokes drawn through mCanvas show on the
		// next redraw.
		mdrawBitmap = mBitmap;
		mCanvas = new Canvas(mBitmap);
		return frame;
	}

	// Clears all the paint.
	public void init_all() {
		// changeToPicture must have run first, since it makes mBitmap.
		mBitmap.eraseColor(Color.TRANSPARENT);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch that never moves still leaves a round dot of the brush width.
			mCanvas.drawPoint(x, y, mPaint);
			break;
		case MotionEvent.ACTION_MOVE:
			// This joins the previous point to this one, so a fast drag stays an unbroken line.
			mCanvas.drawLine(lastX, lastY, x, y, mPaint);
			break;
		}
		// Kept for every action, so the next MOVE starts from here; a new DOWN overwrites it
		// before any MOVE can use it.
		lastX = x;
		lastY = y;
		invalidate();
		// Returning true keeps the MOVE and UP events of this gesture coming to this view.
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The hand pictures draw first, so the paint layer lies on top of them.
		super.dispatchDraw(canvas);
		canvas.drawBitmap(mdrawBitmap, frame.left, frame.top, null);
	}
}
