/*
 * A relative layout that slides its account child open or shut with an ExpandAnimation, plus a
 * gesture listener that turns vertical flings into opening or closing. The open state is read from
 * this layout's own bottom margin, which must be LinearLayout params. openView and closeView
 * report whether they started an animation.
 */
package com.meltetec.mandrill.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.meltetec.mandrill.R;
import com.meltetec.mandrill.view.animation.ExpandAnimation;

public class SlidingRelativeLayout extends RelativeLayout {

	public SlidingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SlidingRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingRelativeLayout(Context context) {
		super(context);
	}
	
	public void toggleView() {
        View target = findViewById(R.id.account);
        // Runs for 100 ms and moves the child's bottom margin from zero to minus its height, or
        // from any other margin back to zero.
        ExpandAnimation expandAni = new ExpandAnimation(target, 100);
        target.startAnimation(expandAni);
	}

    public boolean openView() {
        boolean animated = false;
        if ( ! isViewOpen() ) {
        	toggleView();
            animated = true;
        }
        return animated;
    }

    public boolean closeView() {
        boolean animated = false;
        if ( isViewOpen() ) {
        	toggleView();
            animated = true;
        }
        return animated;
    }
    
    public boolean isViewOpen() {
        return ((LinearLayout.LayoutParams) this.getLayoutParams()).bottomMargin == 0;
    }
    

    public static class SlidingRelativeLayoutSwipeListener extends GestureDetector.SimpleOnGestureListener {
        SlidingRelativeLayout view;
        
        public SlidingRelativeLayoutSwipeListener(SlidingRelativeLayout view) {this.view = view;}

        /**
         * Returning true here keeps the detector tracking the gesture so that onFling can fire.
         */
        public boolean onDown(MotionEvent e) {return true;}
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
        		float velocityX, float velocityY)
        {
            boolean down = e2.getY()>e1.getY();
            // For example, a fling from (10,100) to (20,180) moves 80 down and 10 across, so it is
            // vertical and downward and opens. Equal moves count as horizontal and do nothing.
            boolean vertical = (Math.abs(e2.getY() - e1.getY())) > (Math.abs(e2.getX() - e1.getX()));
            boolean animated = false;
            
            if (vertical) {
                if (down) {
                    animated = view.openView();
                }
                else {
                    animated = view.closeView();
                }
            }
            return animated;
        }
    }
}
