/*
 * Draws a ring with a progress arc and turns touches on it into a progress value for a listener.
 * Both setProgress and touches go through updateProgress, which clamps to 0..m_max and, only when
 * the value really changes, redraws and calls onProgressChanged, with fromUser telling the two
 * sources apart. Touches are ignored until setEnable(true) is called. onDraw works out the ring's
 * size from the view's smaller side each time it runs, so it follows any resize.
 */
package android.ear.ble.com.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ear.ble.com.bleear.logo.R;

/**
 * Round slider. The progress (0..max) runs clockwise from the top of the ring; while enabled, a
 * touch sets it from the touch's angle around the centre.
 */
public class CircularSeekBar extends View {

    private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF m_rect = new RectF();
    private int m_max = 100;
    private int m_progress = 0;
    /**
     * False at first, so a new bar ignores touches until setEnable(true).
     */
    private boolean m_enable = false;
    private OnCircularSeekBarChangeListener m_listener = null;

    public CircularSeekBar(Context context) {
        super(context);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        m_max = max;
        // Lowering the max below the current progress pulls the progress down through the normal
        // path, so the listener hears it with fromUser false.
        if (m_progress > max) {
            setProgress(max);
        }
    }

    public int getProgress() {
        return m_progress;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public void setEnable(boolean enable) {
        m_enable = enable;
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        m_listener = listener;
    }

    private void updateProgress(int progress, boolean fromUser) {
        // Clamping comes first, so a touch angle near 360 with max 100 still gives 100. An
        // unchanged value fires no callback, so repeated MOVE events at one spot notify only once.
        progress = Math.max(0, Math.min(m_max, progress));
        if (progress != m_progress) {
            m_progress = progress;
            invalidate();
            if (m_listener != null) {
                m_listener.onProgressChanged(this, progress, fromUser);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!m_enable) {
            // Returning false on the DOWN lets the touch go to the parent, and the later MOVE and
            // UP events of that gesture are not sent to this view.
            return false;
        }
        // Angle clockwise from the top: 0 at 12 o'clock, 180 at 6 o'clock.
        double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        // atan2 gives -180..180; adding 360 maps the left half to 180..360, e.g. a touch left of
        // centre at mid-height becomes 270.
        if (angle < 0) {
            angle += 360;
        }
        // A touch right of centre at mid-height is 90 degrees; with max 15 that is 0.25 × 15 =
        // 3.75, rounded to 4.
        int progress = (int) Math.round(angle / 360 * m_max);
        // The start callback comes before the first update and the stop callback after the last,
        // so a listener sees start, changes, then stop, in that order.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (m_listener != null) {
                    m_listener.onStartTrackingTouch(this);
                }
                updateProgress(progress, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateProgress(progress, true);
                return true;
            case MotionEvent.ACTION_UP:
                updateProgress(progress, true);
                if (m_listener != null) {
                    m_listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                // Other actions, such as cancel, are consumed without changing the progress.
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        // The stroke is a tenth of the smaller side, and the radius leaves a full stroke of
        // margin. A 200×200 view gets a 20 px stroke and radius 80, so the outer edge of the arc
        // sits 90 from the centre.
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        m_rect.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(stroke);
        m_paint.setColor(getResources().getColor(R.color.circle_color));
        canvas.drawArc(m_rect, 0, 360, false, m_paint);
        // With a zero max, no progress arc is drawn.
        if (m_max > 0) {
            m_paint.setColor(getResources().getColor(R.color.circle_progress_color));
            // The arc starts at -90 degrees, the top, and sweeps clockwise to match the touch
            // angle; progress 8 of 15 sweeps 192 degrees.
            canvas.drawArc(m_rect, -90, 360f * m_progress / m_max, false, m_paint);
        }
    }

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar circularSeekBar);

        void onStopTrackingTouch(CircularSeekBar circularSeekBar);
    }
}
