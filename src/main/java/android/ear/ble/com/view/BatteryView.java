/*
 * Draws a battery gauge sized to the view: a light body rectangle in the center, a stroked outline
 * around it, a terminal cap above, and a fill rising from the bottom in proportion to the
 * progress. onSizeChanged records the size that onDraw needs, and nothing is drawn until that
 * happens. setProgress clamps the value to 0..1 and requests a redraw. The fill is red at or below
 * the low threshold and green above it.
 */
package android.ear.ble.com.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BatteryView extends View {

    /**
     * Created on the first draw and shared by every shape, so each shape sets its own color, style
     * and stroke width before drawing.
     */
    private Paint    m_paint       = null;
    /**
     * Set only by onSizeChanged; while width and height are both zero the view draws nothing.
     */
    private int      m_width       = 0;
    private int      m_height      = 0;
    private int      m_lineWidth   = 20;
    /**
     * Gap between the body rectangle and its outline.
     */
    private int      m_space       = 25;
    private float    m_progress    = 0.1f;
    private int      m_bkgColor    = Color.rgb(225, 225, 225);
    private int      m_progressColor    = Color.rgb(255, 33, 30);
    private int      m_secondProgressColor    = Color.rgb(171, 207, 34);
    private boolean  m_isSecond = false;
    private String   m_address = "";
    /**
     * Progress at or below this value uses m_progressColor; at exactly 0.15 the fill is red.
     */
    private float    m_lowValue = 0.15f;

    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (0 == m_width && 0 == m_height)
            return;

        if (null == m_paint) {
            m_paint = new Paint();
        }

        // For a 200x400 view, head_width is 50 and head_height is 200, so the body spans x 75..125
        // and y 100..300.
        int head_width = m_width/4;
        int head_height = m_height/2;

        //body
        m_paint.setColor(m_bkgColor);
        m_paint.setStrokeWidth(10);
        m_paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(m_width/2 - head_width/2, m_height/2 - head_height/2, m_width/2 + head_width/2, m_height/2 + head_height/2, m_paint);

        //outline around the body
        m_paint.setColor(m_bkgColor);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(m_lineWidth);
        // The stroke of width m_lineWidth is centered on a rectangle grown by m_space on each
        // side, so it straddles that edge.
        canvas.drawRect(m_width/2 - head_width/2 - m_space, m_height/2 - head_height/2 - m_space,
                m_width/2 + head_width/2 + m_space, m_height/2 + head_height/2 + m_space, m_paint);

        //terminal cap on top of the outline
        int head1_height = m_height/5;
        m_paint.setColor(m_bkgColor);
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setStrokeWidth(m_lineWidth);
        // With the 200x400 example, head1_height is 80, so the cap spans x 60..140 and y 35..65,
        // just above the outline.
        canvas.drawRect(m_width/2 - head1_height/2, m_height/2 - head_height/2 - m_space - m_lineWidth - m_lineWidth,
                m_width/2 + head1_height/2, m_height/2 - head_height/2 - m_space - m_lineWidth + m_lineWidth/2, m_paint);

        if (m_isSecond) {
            if (m_progress <= m_lowValue)
                m_paint.setColor(m_progressColor); //red
            else
                m_paint.setColor(m_secondProgressColor); //green
            m_paint.setStrokeWidth(10);
            m_paint.setStyle(Paint.Style.FILL);
            // The top edge drops by head_height*(1-progress); at 0.25 in the example it is
            // 100+150=250, so the fill covers y 250..300.
            canvas.drawRect(m_width / 2 - head_width / 2, m_height / 2 - head_height / 2 + (int)(head_height * (1- m_progress)),
                    m_width / 2 + head_width / 2, m_height / 2 + head_height / 2, m_paint);
        } else {
            if (m_progress <= m_lowValue)
                m_paint.setColor(m_progressColor); //red
            else
                m_paint.setColor(m_secondProgressColor); //green
            m_paint.setStrokeWidth(10);
            m_paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(m_width / 2 - head_width / 2, m_height / 2 - head_height / 2 + (int)(head_height * (1- m_progress)),
                    m_width / 2 + head_width / 2, m_height / 2 + head_height / 2, m_paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        m_width = w;
        m_height = h;
    }

    public float getProgress() {
        return m_progress;
    }

    public void setProgress(float progress) {
        // Values outside the range are pinned: 1.3 becomes 1.0 and -0.2 becomes 0.0.
        if (progress >= 1.00f) {
            m_progress = 1.00f;
        } else if (progress <= 0.00f) {
            m_progress = 0.00f;
        } else {
            m_progress = progress;
        }
        invalidate();
    }

    public boolean isSecond() {
        return m_isSecond;
    }

    public void setisSecond(boolean isSecond) {
        // No invalidate here, so the new flag shows only on the next redraw.
        m_isSecond = isSecond;
    }

    public String getAddress() { return m_address; }

    public void setAddress(String address) {m_address = address;}

}
