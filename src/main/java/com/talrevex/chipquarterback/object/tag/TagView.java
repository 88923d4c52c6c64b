/*
 * LinearLayout that hosts the tab bar. Both constructors create and run an InitTagView on this
 * view, so the tabs exist as soon as it is built, and every public method forwards to that
 * controller.
 */
package com.talrevex.chipquarterback.object.tag;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class TagView extends LinearLayout {

    private InitTagView tagController;
    public TagView(Context context) {
        super(context);
        setup(context);
    }



    public TagView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private void setup(Context context) {
        tagController = new InitTagView();
        tagController.init(context, this);
    }

    public String getCurrentPage() {
        return tagController.getCurrentPage();
    }

    public void setContext(Context context) {
        tagController.setContext(context);
    }

    /**
     * Switches the tab highlight and the fragment; the context must be a FragmentActivity.
     */
    public void setCurrentPage(String tagViewPage) {
        tagController.setCurrentPage(tagViewPage);
    }

    public void setPushType(int pushType) {
        tagController.setPushType(pushType);
    }

    public void setShowHome(Boolean show) {
        tagController.setShowHome(show);
    }
}
