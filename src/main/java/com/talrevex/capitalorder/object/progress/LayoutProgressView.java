/*
 * Fills the progress container with a centred box that holds a looping animated image loaded
 * through Fresco. It writes the new box into the shared ClassVariable, so InitProgressView's
 * runnable can later make it visible.
 */
package com.talrevex.capitalorder.object.progress;

import android.net.Uri;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.talrevex.capitalorder.R;
import com.project.util.Utils;

public class LayoutProgressView {

    /**
     * Makes the container transparent and assigns Vars.content; the background colour is set later
     * by showRunnable.
     */
    void buildLayout( final InitProgressView.ClassVariable Vars ){
        //遮罩區域
        Vars.container.setBackgroundColor(ContextCompat.getColor(Vars.context,android.R.color.transparent));

        //im layout
        Vars.content = new RelativeLayout(Vars.context);
        RelativeLayout.LayoutParams params2 = null;
        // The box is 150dp square, converted to pixels for this context, and centred in the
        // container.
        params2=new RelativeLayout.LayoutParams(Utils.dpToPx(150.0F,Vars.context),Utils.dpToPx(150.0F,Vars.context));
        params2.addRule(RelativeLayout.CENTER_IN_PARENT);
        Vars.container.addView(Vars.content,params2);

        //load mdv
        DraweeView<GenericDraweeHierarchy> imgLoad = new SimpleDraweeView(Vars.context);
        // The image has the same 150dp size as the box, so it fills it.
        RelativeLayout.LayoutParams iParam = new RelativeLayout.LayoutParams(Utils.dpToPx(150.0F,Vars.context),Utils.dpToPx(150.0F,Vars.context));
        Vars.content.addView(imgLoad,iParam);

        // A "res" URI whose path is the resource id lets Fresco load the local loading image.
        Uri uri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(R.mipmap.loading))
                .build();

        // Auto-play starts the animation as soon as the image loads, without a manual start call.
        DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .build();

        imgLoad.setController(draweeController);
    }
}
