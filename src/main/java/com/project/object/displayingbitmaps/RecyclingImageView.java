package com.project.object.displayingbitmaps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 在 drawable 不再使用时通知 {@link RecyclingBitmapDrawable} 的 ImageView。
 */
public class RecyclingImageView extends ImageView {
	public RecyclingImageView(Context context) {
		super(context);
	}
	
	public RecyclingImageView(Context context, AttributeSet attrs){
		super(context,attrs);
	}

	/**
	 * @param drawable 可能是 RecyclingBitmapDrawable 或 LayerDrawable，其他类型被忽略。
	 */
	private static void setDrawableInUse(Drawable drawable, boolean inUse) {
		// Other drawable types are ignored; layers are visited recursively, so nested layers are
		// counted too.
		if (drawable instanceof RecyclingBitmapDrawable) {
			// Keep track of what this drawable is
			((RecyclingBitmapDrawable) drawable).setInUse(inUse);
		} else if (drawable instanceof LayerDrawable) {
			// Recursively get the contained drawables
			LayerDrawable layerDrawable = (LayerDrawable) drawable;
			final int N = layerDrawable.getNumberOfLayers();
			for (int i = 0; i < N; i++) {
				setDrawableInUse(layerDrawable.getDrawable(i), inUse);
			}
		}
	}
	
	/**
	 * Clearing releases this view's use of its drawable, so the bitmap can be recycled once
	 * nothing else uses it.
	 */
	@Override
	protected void onDetachedFromWindow() {
		// This has been detached from Window, so clear the drawable
		setImageDrawable(null);
		
		super.onDetachedFromWindow();
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		// Keep track of the previous and current drawable to ensure we release the old to prevent memorys leaks
		final Drawable oldDrawable = getDrawable();
		
		// Call super to set new drawable
		super.setImageDrawable(drawable);
		
		// Notify new drawable that is being used, and the one replaced that it is not
		setDrawableInUse(drawable,true);
		// The new drawable is marked before the old is released, so setting the same drawable
		// again goes +1 then -1 and never reaches zero.
		setDrawableInUse(oldDrawable,false);
	}
}
