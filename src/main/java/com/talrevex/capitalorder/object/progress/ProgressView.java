/*
 * A RelativeLayout that passes itself to a new InitProgressView when it is constructed, so the
 * loading overlay is built inside it.
 */
package com.talrevex.capitalorder.object.progress;

import android.content.Context;
import android.widget.RelativeLayout;

public class ProgressView extends RelativeLayout {

    private InitProgressView initProgress;

    public ProgressView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){
        initProgress = new InitProgressView();
        initProgress.show(context,ProgressView.this);
    }
}
