/*
 * Paints a full-size track, then over it a bar from the left edge that covers the stored fraction
 * of the width. It uses the same two colours as the round slider.
 */
package android.ear.ble.com.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ear.ble.com.bleear.logo.R;

/**
 * Horizontal bar filled from the left to the given fraction (0..1) of its width.
 */
public class ProgressView extends View {

    private Paint m_paint = new Paint();
    private float m_progress = 0;

    public ProgressView(Context context) {
        super(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float progress) {
        // Values outside 0..1 are pinned, e.g. 1.4 becomes 1 and -0.2 becomes 0, so the bar stays
        // within the track.
        m_progress = Math.max(0, Math.min(1, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(getResources().getColor(R.color.circle_color));
        canvas.drawRect(0, 0, getWidth(), getHeight(), m_paint);
        m_paint.setColor(getResources().getColor(R.color.circle_progress_color));
        // A fraction of 0.25 on a 400 px wide view fills 100 px.
        canvas.drawRect(0, 0, getWidth() * m_progress, getHeight(), m_paint);
    }
}
