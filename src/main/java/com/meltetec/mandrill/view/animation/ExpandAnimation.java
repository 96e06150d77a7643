/*
 * Slides a view in or out by moving its LinearLayout bottom margin. A view at margin 0 collapses
 * to minus its height, and any other margin returns to 0. The constructor snapshots the margins
 * and direction, and each frame edits the view's params.
 */
package com.meltetec.mandrill.view.animation;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ExpandAnimation extends Animation 
{
    private View animatedView;
    private boolean isVisible = false;
    private int endMargin;
    private int startMargin;
    private LinearLayout.LayoutParams params;
    private boolean hasEnded = false;

    
    public ExpandAnimation(View v, int duration)
    {
        setDuration(duration);
        animatedView = v;
        params = (LinearLayout.LayoutParams) v.getLayoutParams();
        isVisible = (params.bottomMargin == 0 ? true : false);
        
        startMargin = params.bottomMargin;
        endMargin = (startMargin == 0 ? 0-v.getHeight() : 0);

        // Made visible first so a hidden view can be seen while it expands.
        v.setVisibility(View.VISIBLE);
        setInterpolator(new AccelerateInterpolator(0.8f));
    }

    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) 
    {
    	super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1) {
	        // For example, a start of 0, an end of -200 and an interpolated time of 0.5 give a
	        // margin of -100.
	        params.bottomMargin = startMargin + (int) ((endMargin - startMargin) * interpolatedTime);
	        animatedView.requestLayout();
        }
        else if (!hasEnded)
        {
        	params.bottomMargin = endMargin;
	        animatedView.requestLayout();
	        
	        if (isVisible)
	        {
	                animatedView.setVisibility(View.GONE);
	        }

            // Guards the final step so it runs once even if frames keep arriving at time 1.
            hasEnded = true;
        }
    }
}
