/*
 * Builds the loading indicator inside the given ProgressView: a 150 dp square container centred in
 * the parent, holding an image view of the same size that plays the animated loading mipmap
 * through Fresco.
 */
package com.talrevex.chipquarterback.object.progress;

import android.net.Uri;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.talrevex.chipquarterback.R;
import com.project.util.Utils;

public class LayoutProgressView {
    void buildLayout(InitProgressView.ClassVariable classVariable) {

        // Starts transparent; the runnable posted by InitProgressView later replaces this with
        // bg_progress.
        classVariable.progressView.setBackgroundColor(ContextCompat.getColor(classVariable.context, android.R.color.transparent));

        classVariable.container = new RelativeLayout(classVariable.context);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(Utils.dpToPx(150.0F, classVariable.context), Utils.dpToPx(150.0F, classVariable.context));
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Kept in the shared holder so the posted runnable can make it visible.
        classVariable.progressView.addView(classVariable.container, containerParams);

        SimpleDraweeView progressImage = new SimpleDraweeView(classVariable.context);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(Utils.dpToPx(150.0F, classVariable.context), Utils.dpToPx(150.0F, classVariable.context));
        classVariable.container.addView(progressImage, iconParams);

        // Fresco resolves a res URI whose path is the numeric resource id; auto-play starts an
        // animated image as soon as it loads.
        Uri uri = new Uri.Builder().scheme("res").path(String.valueOf(R.mipmap.loading)).build();
        DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build();
        progressImage.setController(controller);
    }
}
