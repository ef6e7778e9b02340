/*
 * Custom view that draws one short line of centred text, such as a seek bar's value, at a
 * horizontal offset the caller supplies. setData stores the text and offset and requests a redraw,
 * and onDraw paints them. The 12-unit font size is multiplied by the display density once, in the
 * constructor.
 */
package com.milevia.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SeekBarTip extends View {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String tip = "";
	private int startX = 0;
	private float fontSize = 12f;
	private int fontColor = 0xff93FBFF;
	private float scale = 1;

	public SeekBarTip(Context context, AttributeSet attrs) {
		super(context, attrs);
		scale = context.getResources().getDisplayMetrics().density;
		fontSize *= scale;
	}

	public void setData(String data, int startX) {
		tip = data;
		this.startX = startX;
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for three font sizes wide by one font size tall, e.g. 72 by 24 pixels at density 2.
		int width = (int) (fontSize * 3L);
		int height = (int) fontSize;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(
				height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (tip != null) {
			mPaint.setTextSize(fontSize);
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setColor(fontColor);
			float w = fontSize * 2;
			// The text is centred two font sizes to the right of startX, with its baseline at
			// fontSize.
			canvas.drawText(tip, startX + w, fontSize, mPaint);
		}
	}

}
