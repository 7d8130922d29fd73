/*
 * Draws an analog clock face: minute ticks on a ring outside the dial, numerals 1–12, and hour,
 * minute and second hands. When MainActivity.currentLocation has a nonzero latitude, it adds a
 * pair of red N and S markers. The geometry is fixed on the first onDraw, from sizes given through
 * setmHeight and setmWidth or else from the view's own size. Every angle uses a 60-step dial
 * position, where 0 is 12 o'clock and each step is 6°; hours are multiplied by 5. Each draw
 * requests further draws, so the clock keeps itself current without outside calls.
 */
package com.elnorix.dara.compass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Calendar;

public class CustomAnalogClock extends View{
    /**
     * Drawing extent; the setters can set it before the first draw, after which the geometry no
     * longer follows it.
     */
    private int width=0;
    private int height;
    private Paint paint;
    private final int[] numerals={1,2,3,4,5,6,7,8,9,10,11,12};
    /**
     * margin is a fixed 50 px; radius and the two insets are derived from the shorter side in
     * onDraw.
     */
    private int margin,handInset,numeralInset,radius;
    private boolean initialized;
    private final Rect textBounds=new Rect();

    public CustomAnalogClock(Context context){

        super(context);
        this.margin=0;
        this.handInset=0;
        this.radius=0;
    }

    public CustomAnalogClock(Context context,AttributeSet attrs){

        super(context,attrs);
    }

    public CustomAnalogClock(Context context,AttributeSet attrs,int defStyle){

        super(context,attrs,defStyle);
    }

    /**
     * tickPos is in dial steps; π/30 radians per step, less π/2, puts step 0 at the top because
     * screen y grows downward. Each tick spans radius+margin/2 to radius+margin, so with radius
     * 250 and margin 50 it runs from 275 to 300.
     */
    private void drawTick(Canvas canvas,double tickPos){

        double angle=Math.PI * tickPos / 30 - Math.PI / 2;
        this.paint.setColor(Color.WHITE);
        this.paint.setStrokeWidth(5);

        canvas.drawLine(
                (float)(this.width / 2
                        + Math.cos(angle) * (this.radius
                        + this.margin / 2)),
                (float)(this.height / 2
                        +Math.sin(angle) * (this.radius+this.margin / 2)),
                (float)(this.width / 2
                        +Math.cos(angle) * (this.radius + this.margin)),
                (float)(this.height / 2
                        +Math.sin(angle) * (this.radius+this.margin)),
                this.paint
        );
    }

    private void drawNumeral(Canvas canvas,double pos,String text){

        // This local radius hides the field: the line stops at the hour hand's length, and the
        // label sits numeralInset inside the dial.
        float radius=this.radius-this.numeralInset-this.handInset;
        double angle=Math.PI * pos / 30 - Math.PI / 2;
        this.paint.setColor(Color.RED);

        float centerX=this.width/2;
        float centerY=this.height/2;
        double cosAngle=Math.cos(angle);
        double sinAngle=Math.sin(angle);

        canvas.drawLine(
                centerX,
                centerY,
                (float)(this.width/2+cosAngle*radius),
                (float)(this.height/2+sinAngle*radius),
                this.paint
        );

        // The label is drawn with its baseline start at that point, not centred on it.
        canvas.drawText(
                text,
                (float)(this.width/2
                        +cosAngle * (this.radius-this.numeralInset)),
                (float)(this.height/2
                        +sinAngle*(this.radius-this.numeralInset)),
                this.paint
        );
    }

    /**
     * The hour hand is shorter by handInset and drawn thicker in yellow. secondsHand is not read.
     */
    private void drawHand(Canvas canvas,double pos,boolean hoursHand,boolean secondsHand){

        double angle=Math.PI*pos/30-Math.PI/2;
        // The minute and second hands share this longer length, their white colour and their 10 px
        // width.
        int handRadius=hoursHand?this.radius-this.numeralInset-this.handInset:this.radius-this.numeralInset;

        if(hoursHand){
            this.paint.setColor(Color.YELLOW);
            this.paint.setStrokeWidth(15);
        }else{
            this.paint.setColor(Color.WHITE);
            this.paint.setStrokeWidth(10);
        }

        canvas.drawLine(
                this.width/2,
                this.height/2,
                (float)(this.width/2
                        +Math.cos(angle)
                        *handRadius),
                (float)(this.height/2
                        +Math.sin(angle)
                        *handRadius),
                this.paint
        );
    }

    @Override
    protected void onDraw(Canvas canvas){

        // Runs once, so later size changes do not move the face.
        if(!this.initialized){
            this.paint=new Paint();

            // Falls back to the view's size only when no height was set; width is then taken along
            // with it.
            if(this.height==0){
                this.height=this.getHeight();
                this.width=this.getWidth();
            }

            this.margin=50;
            int minSide=Math.min(this.height,this.width);
            // For a 600x800 view, minSide is 600, giving radius 250, numeralInset 30 and handInset
            // 35.
            this.radius=minSide / 2 - this.margin;
            this.numeralInset=minSide / 20;
            this.handInset=minSide / 17;
            this.initialized=true;
        }

        canvas.drawColor(Color.TRANSPARENT);
        paint.reset();
        this.paint.setColor(Color.WHITE);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(10);
        this.paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.FILL);
        // A filled 12 px hub at the centre.
        canvas.drawCircle(this.width/2,this.height/2,12,paint);

        double pos;
        // Runs 61 times from 0 to 60; step 60 falls on step 0.
        for(pos=0;pos<=60;++pos){
            this.drawTick(canvas,pos);
        }

        int textSize=(int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                18,
                getResources().getDisplayMetrics()
        );

        this.paint.setTextSize(textSize);
        this.paint.setColor(Color.WHITE);

        for(int num:this.numerals){
            String label=String.valueOf(num);
            this.paint.getTextBounds(label,0,label.length(),this.textBounds);
            // π/6 per hour, offset by 3 so 3 sits at the right and 12 at the top.
            double angle=(num-3)*(Math.PI/6);
            // Half the text bounds are subtracted from x and added to y, so each label is centred
            // on its point on the circle.
            canvas.drawText(
                    String.valueOf(num),
                    (int)(this.width/2
                            +Math.cos(angle)*this.radius
                            -this.textBounds.width()/2),
                    (int)(this.height/2
                            +Math.sin(angle)*this.radius
                            +this.textBounds.height()/2),
                    this.paint
            );
        }

        Calendar calendar=Calendar.getInstance();
        float rawHour=calendar.get(Calendar.HOUR_OF_DAY);
        // Converts to a 12-hour value: 13 becomes 1, while 12 and 0 stay as they are.
        float hour=rawHour>12.0F?rawHour-12.0F:rawHour;
        // At 15:30, the hour hand sits at (3+0.5)*5 = 17.5 steps.
        this.drawHand(canvas,(hour+calendar.get(Calendar.MINUTE)/60.0D)*5.0D,true,false);
        this.drawHand(canvas,calendar.get(Calendar.MINUTE),false,false);
        this.drawHand(canvas,calendar.get(Calendar.SECOND),false,true);

        // North and south markers, swapped between hemispheres and between morning and afternoon;
        // each lies halfway between the hour hand and 12, so the minutes count half as well
        if(MainActivity.currentLocation!=null&&MainActivity.currentLocation.getLatitude()>0.0D){
            // Any hour from 0 to 12 passes here, noon included.
            if(rawHour>=0.0F&&rawHour<=12.0F){
                // The two markers differ by 6 hours, which is 30 steps, so they always face each
                // other; at 03:30 they sit at 38.75 and 68.75 steps, the same as 8.75.
                this.drawNumeral(
                        canvas,
                        ((hour+12.0D)/2.0D+calendar.get(Calendar.MINUTE)/120.0D)*5.0D,
                        this.getContext().getString(R.string.s)
                );
                this.drawNumeral(
                        canvas,
                        ((hour+24.0D)/2.0D+calendar.get(Calendar.MINUTE)/120.0D)*5.0D,
                        this.getContext().getString(R.string.n)
                );
            }else{
                this.drawNumeral(
                        canvas,
                        ((hour+12.0D)/2.0D+calendar.get(Calendar.MINUTE)/120.0D)*5.0D,
                        this.getContext().getString(R.string.n)
                );
                this.drawNumeral(
                        canvas,
                        ((hour+24.0D)/2.0D+calendar.get(Calendar.MINUTE)/120.0D)*5.0D,
                        this.getContext().getString(R.string.s)
                );
            }
        }else if(MainActivity.currentLocation!=null&&MainActivity.currentLocation.getLatitude()<0.0D){
            if(rawHour>=0.0F&&rawHour<=12.0F){
                this.drawNumeral(
                        canvas,
                        ((hour+12.0D)/2.0D+calendar.get(Calendar.MINUTE)/120.0D)*5.0D,
                        this.getContext().getString(R.string.n)
                );
                this.drawNumeral(
                        canvas,
                        ((hour+24.0D)/2.0D+calendar.get(Calendar.MINUTE)/120.0D)*5.0D,
                        this.getContext().getString(R.string.s)
                );
            }else{
                this.drawNumeral(
                        canvas,
                        ((hour+12.0D)/2.0D+calendar.get(Calendar.MINUTE)/120.0D)*5.0D,
                        this.getContext().getString(R.string.s)
                );
                this.drawNumeral(
                        canvas,
                        ((hour+24.0D)/2.0D+calendar.get(Calendar.MINUTE)/120.0D)*5.0D,
                        this.getContext().getString(R.string.n)
                );
            }
        }

        // invalidate asks for another frame at once, so the face is redrawn continually; the
        // delayed call adds a request 500 ms later.
        this.postInvalidateDelayed(500L);
        this.invalidate();
    }

    /**
     * Has an effect only before the first onDraw.
     */
    public void setmHeight(int mHeight){

        this.height=mHeight;
    }

    public void setmWidth(int mWidth){

        this.width=mWidth;
    }
}
