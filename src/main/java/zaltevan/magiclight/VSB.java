/*
 * Turns a SeekBar on its side. Measuring and resizing swap width and height, and drawing rotates
 * the canvas a quarter turn counter-clockwise and shifts it back into view. Touches set progress
 * from the vertical position, so the top of the bar is the maximum.
 */
package zaltevan.magiclight;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VSB extends SeekBar {

    public VSB(Context context) {
        super(context);
    }
    public VSB(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public VSB(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing h and w swapped makes the SeekBar lay out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Measured with the specs swapped, then the result is swapped back so the view takes the
        // tall shape.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // For example, with max 100 and height 400, a touch at y 100 gives 100 - 25 = 75.
                // A touch below the bottom gives a negative value, which setProgress clamps to 0.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                // Passes the current size through onSizeChanged again after each progress change,
                // so the SeekBar gets the swapped dimensions.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
        }
        return true;
    }
}
