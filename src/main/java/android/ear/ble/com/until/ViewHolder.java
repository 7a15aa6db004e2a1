/*
 * Holds the views of one adjustable row and switches them between one-ear and two-ear display.
 * setModel sets which views are visible for a write mode, and setProgress routes a value to the
 * matching progress bar. In the single-ear modes the right progress view is the one shown and
 * updated, whichever ear is meant. Callers fill the public fields before calling either method,
 * since both dereference them.
 */
package android.ear.ble.com.until;

import android.ear.ble.com.view.ProgressView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHolder {
    public RelativeLayout m_relativeLayout                 = null;
    public Button         m_upButton                       = null;
    public Button         m_downButton                     = null;
    public ProgressView m_leftProgressView                 = null;
    public ProgressView m_rightProgressView                = null;
    public TextView m_leftTextView                       = null;
    public TextView m_rightTextView                     = null;

    /**
     * LEFT and RIGHT are handled the same way: both labels and the left bar are hidden.
     * m_rightProgressView is never changed here, so it keeps its layout visibility in every mode.
     */
    public void setModel(Untils.WRITE_MODEL writeModel){
        if(writeModel == Untils.WRITE_MODEL.LEFT){
            m_leftTextView.setVisibility(View.INVISIBLE);
            m_rightTextView.setVisibility(View.INVISIBLE);
            m_leftProgressView.setVisibility(View.INVISIBLE);
        }else if(writeModel == Untils.WRITE_MODEL.BOTH){
            m_leftTextView.setVisibility(View.VISIBLE);
            m_rightTextView.setVisibility(View.VISIBLE);
            m_leftProgressView.setVisibility(View.VISIBLE);
        }else if(writeModel == Untils.WRITE_MODEL.RIGHT){
            m_leftTextView.setVisibility(View.INVISIBLE);
            m_rightTextView.setVisibility(View.INVISIBLE);
            m_leftProgressView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * In LEFT or RIGHT mode only m_rightProgressView is updated, because it is the bar setModel
     * leaves visible. BOTH sets both bars to the same value, and a null mode changes nothing.
     */
    public void setProgress(float progress,Untils.WRITE_MODEL writeModel){
        if(writeModel == Untils.WRITE_MODEL.LEFT){
            m_rightProgressView.setProgress(progress);
        }else if(writeModel == Untils.WRITE_MODEL.BOTH){
            m_leftProgressView.setProgress(progress);
            m_rightProgressView.setProgress(progress);
        }else if(writeModel == Untils.WRITE_MODEL.RIGHT){
            m_rightProgressView.setProgress(progress);
        }
    }


    /**
     * In BOTH mode isleft picks which single bar gets the value. isleft is ignored in the
     * single-ear modes, which update the right bar.
     */
    public void setProgress(float progress,Untils.WRITE_MODEL writeModel,boolean isleft){
        if(writeModel == Untils.WRITE_MODEL.LEFT){
            m_rightProgressView.setProgress(progress);
        }else if(writeModel == Untils.WRITE_MODEL.BOTH){
            if(isleft){
                m_leftProgressView.setProgress(progress);
            }else {
                m_rightProgressView.setProgress(progress);
            }

        }else if(writeModel == Untils.WRITE_MODEL.RIGHT){
            m_rightProgressView.setProgress(progress);
        }
    }


}
