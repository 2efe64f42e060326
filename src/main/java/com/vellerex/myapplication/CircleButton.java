/*
 * Draws a filled circle, centred and sized to the view's shorter side, in the paint colour, then
 * the ImageView's image over it.
 */
package com.vellerex.myapplication;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The round button: a filled circle in the colour given by setColor, with the image drawn on top.
 */
public class CircleButton extends ImageView {
    private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn before super.onDraw so the image lands on top; for example, a 100x60 view gets a
        // circle of radius 30 at (50, 30).
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, circlePaint);
        super.onDraw(canvas);
    }
}
