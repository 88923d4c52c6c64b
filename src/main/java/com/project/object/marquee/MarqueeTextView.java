/*
 * Makes a single-line TextView scroll its text sideways without end; isFocused always returns
 * true, so the marquee runs even when the view does not actually hold focus.
 */
package com.project.object.marquee;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 滚动文本
 */
public class MarqueeTextView extends TextView {
	public MarqueeTextView(Context context) {
		super(context);
		initMarquee();
	}
	
	/**
	 * 文本无限循环滚动
	 */
	private void initMarquee() {
		setSingleLine(true); 
		setEllipsize(TextUtils.TruncateAt.MARQUEE);			
		// A repeat limit of -1 means the marquee never stops.
		setMarqueeRepeatLimit(-1);		
	}
	
	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		 initMarquee();
	}
	
	@Override
	public boolean isFocused() {
		return true;
	}
}
