package com.elnorix.dara.compass.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.elnorix.dara.compass.sensor.ReadingData;

/**
 * Bubble level: a ring with cross hairs and a bubble that floats toward the raised edges, with
 * pitch and roll written under it in whole degrees (grey while the reading is unreliable).
 */
public class LevelView extends View {

    /** Tilt, in degrees, that brings the bubble to the ring. */
    private static final float MAX_ANGLE = 45f;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float pitch;
    private float roll;
    private boolean reliable = true;

    public LevelView(Context context) {
        super(context);
        init();
    }

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3);
        ringPaint.setColor(Color.LTGRAY);
        bubblePaint.setColor(Color.GREEN);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                getResources().getDisplayMetrics()));
    }

    public void updateOrientation(ReadingData data, float azimuth, float pitch, float roll) {
        this.pitch = pitch;
        this.roll = roll;
        this.reliable = data.isReliable();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = textPaint.getTextSize();
        float cx = getWidth() / 2f;
        float cy = (getHeight() - 2 * textSize) / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        float bubble = radius / 5;

        canvas.drawLine(cx - radius, cy, cx + radius, cy, ringPaint);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, ringPaint);
        canvas.drawCircle(cx, cy, radius, ringPaint);
        canvas.drawCircle(cx, cy, bubble, ringPaint);

        // Pitch is negative with the top edge up and roll positive with the left edge up; the
        // bubble goes to the raised side and stops at the ring.
        float range = radius - bubble;
        float dx = -roll / MAX_ANGLE * range;
        float dy = pitch / MAX_ANGLE * range;
        float distance = (float) Math.hypot(dx, dy);
        if (distance > range) {
            dx = dx * range / distance;
            dy = dy * range / distance;
        }
        canvas.drawCircle(cx + dx, cy + dy, bubble, bubblePaint);

        textPaint.setColor(reliable ? Color.WHITE : Color.GRAY);
        canvas.drawText(Math.round(pitch) + "\u00b0   " + Math.round(roll) + "\u00b0",
                cx, cy + radius + 1.5f * textSize, textPaint);
    }
}
