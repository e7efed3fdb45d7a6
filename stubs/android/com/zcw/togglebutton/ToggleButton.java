// Stand-in for ToggleButton (com.zcw.togglebutton.ToggleButton) because it is not served here.
// A switch drawn as a rounded track with a round knob; a tap flips it and tells the listener.
package com.zcw.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ToggleButton extends View {

    private static final int ON_COLOR = Color.rgb(76, 217, 100);
    private static final int OFF_COLOR = Color.rgb(221, 221, 221);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean toggleOn;
    private OnToggleChanged listener;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOn = !toggleOn;
                invalidate();
                if (listener != null) {
                    listener.onToggle(toggleOn);
                }
            }
        });
    }

    /** Shows the on state without telling the listener. */
    public void setToggleOn() {
        toggleOn = true;
        invalidate();
    }

    /** Shows the off state without telling the listener. */
    public void setToggleOff() {
        toggleOn = false;
        invalidate();
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        track.set(0, 0, getWidth(), getHeight());
        paint.setColor(toggleOn ? ON_COLOR : OFF_COLOR);
        canvas.drawRoundRect(track, radius, radius, paint);
        float knob = radius * 0.85f;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(toggleOn ? getWidth() - radius : radius, radius, knob, paint);
    }

    public interface OnToggleChanged {
        void onToggle(boolean on);
    }
}
