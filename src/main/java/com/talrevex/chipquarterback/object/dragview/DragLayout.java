/*
 * Lets a RelativeLayout be dragged up and down by changing its own top margin as a finger moves
 * over it. ACTION_DOWN stores the touch Y, and each ACTION_MOVE adds the distance from that point
 * to the margin and reapplies the layout params.
 */
package com.talrevex.chipquarterback.object.dragview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class DragLayout extends RelativeLayout {

    /**
     * Y of the last ACTION_DOWN, relative to this view; ACTION_MOVE reads it but never changes it.
     */
    float startY = 0;

    public DragLayout(Context context) {
        super(context);
        initialize();
    }

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();

    }


    private void initialize() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction() ){
            case MotionEvent.ACTION_DOWN:
                startY = y;
                break;

            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_MOVE:

                // The cast requires the parent to supply RelativeLayout params; any other parent
                // type would throw here.
                final LayoutParams lpl = (LayoutParams) getLayoutParams();
                Log.d("DEBUG","y="+y+"  startY="+startY+"----"+(int)(y-startY));

                // Move by the vertical drag distance, keeping the top margin within [0, 1500]
                lpl.topMargin += (int) (y - startY);
                // Example: a margin of 1490 plus a 20 px drag gives 1510, which is set back to
                // 1500.
                if(lpl.topMargin >= 0 && lpl.topMargin < 1500)
                {
                    setLayoutParams(lpl);
                }
                else if(lpl.topMargin >= 1500) {
                    lpl.topMargin = 1500;
                    setLayoutParams(lpl);
                } else
                {
                    lpl.topMargin = 0;
                    setLayoutParams(lpl);
                }

                break;
        }


        // Consuming every event keeps the following move and up events coming to this view.
        return true;
    }
}
