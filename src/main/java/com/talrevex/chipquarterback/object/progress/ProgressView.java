/*
 * Overlay layout that builds its own loading spinner as soon as it is constructed, from code or
 * XML, by handing itself to a new InitProgressView.
 */
package com.talrevex.chipquarterback.object.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ProgressView extends RelativeLayout {
    private InitProgressView initProgress;

    public ProgressView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        initProgress = new InitProgressView();
        initProgress.start(context, this);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
}
