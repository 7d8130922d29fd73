/*
 * Stand-in for the unserved SpeedView gauge library: a round gauge drawn on a canvas, with a
 * scale from 0 to the maximum speed, a needle at the speed it was last moved to, and that speed
 * written below the centre with its unit.
 */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Draws a round gauge whose scale sweeps 270 degrees clockwise from 135 degrees, with ten evenly
 * spaced ticks labelled from 0 to the maximum speed, a needle, and the speed and unit as text.
 * Each setter only stores its value and calls invalidate, so onDraw works out the whole layout
 * again from the view's current size.
 */
public class SpeedView extends View {
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;
    private static final int TICKS = 9;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint speedTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unitTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private float speed = 0f;
    private float maxSpeed = 100f;
    private float speedTextPadding = 0f;
    private String unit = "";

    public SpeedView(Context context) {
        this(context, null);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.GRAY);
        needlePaint.setColor(Color.RED);
        for (Paint paint : new Paint[]{textPaint, speedTextPaint, unitTextPaint}) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.BLACK);
        }
        float density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(10 * density);
        speedTextPaint.setTextSize(18 * density);
        unitTextPaint.setTextSize(12 * density);
    }

    /** Moves the needle and the speed text to the given speed; the needle stops at the scale's ends. */
    public void speedTo(float speed) {
        // The needle jumps to the new speed on the next draw, unlike the public library, which
        // animates the move over a default duration.
        this.speed = speed;
        invalidate();
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
        invalidate();
    }

    public void setUnit(String unit) {
        this.unit = unit;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setSpeedTextColor(int color) {
        speedTextPaint.setColor(color);
        invalidate();
    }

    public void setUnitTextColor(int color) {
        unitTextPaint.setColor(color);
        invalidate();
    }

    public void setSpeedTextSize(float size) {
        speedTextPaint.setTextSize(size);
        invalidate();
    }

    public void setUnitTextSize(float size) {
        unitTextPaint.setTextSize(size);
        invalidate();
    }

    public void setSpeedTextPadding(float padding) {
        speedTextPadding = padding;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 30f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2f - stroke;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        arcPaint.setStrokeWidth(stroke);
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, arcPaint);

        for (int i = 0; i <= TICKS; i++) {
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / TICKS);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            canvas.drawLine(cx + cos * (radius - 2 * stroke), cy + sin * (radius - 2 * stroke),
                    cx + cos * radius, cy + sin * radius, arcPaint);
            float labelRadius = radius - 2 * stroke - textPaint.getTextSize();
            canvas.drawText(String.valueOf(Math.round(maxSpeed * i / TICKS)),
                    cx + cos * labelRadius, cy + sin * labelRadius + textPaint.getTextSize() / 3, textPaint);
        }

        float fraction = maxSpeed > 0 ? Math.max(0f, Math.min(speed / maxSpeed, 1f)) : 0f;
        double needleAngle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * fraction);
        float needleLength = radius - 3 * stroke;
        needlePaint.setStrokeWidth(stroke / 2);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(needleAngle) * needleLength,
                cy + (float) Math.sin(needleAngle) * needleLength, needlePaint);
        canvas.drawCircle(cx, cy, stroke, needlePaint);

        float speedBaseline = cy + radius / 2;
        canvas.drawText(String.format(Locale.US, "%.1f", speed), cx, speedBaseline, speedTextPaint);
        canvas.drawText(unit, cx, speedBaseline + speedTextPadding + unitTextPaint.getTextSize(), unitTextPaint);
    }
}
