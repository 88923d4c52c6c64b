/*
 * Pixel helpers: measureText gives a string's tight ink bounds at a pixel text size as {width,
 * height}, and dpToPx scales dp by screen density.
 */
package com.project.object.tag;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;

public class Utils {
	
	/**
	 * 获取相关尺寸(文字)
	 */
	public static int[] measureText(String content,int TextSize) {
		int[] result = new int[2];
		TextPaint textPaint=new TextPaint();
		textPaint.setTextSize(TextSize);
		Rect bounds=new Rect();
		textPaint.getTextBounds(content, 0, content.length(), bounds);
		result[0]=bounds.width();
		result[1]=bounds.height();
		return result;		
	}
	
	/**
	 * dp转成px
	 */
	public static int dpToPx(Context context, float value) {
		final float scale=context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel; for example, 15 dp at density
		// 1.5 gives 22.5 + 0.5, which becomes 23.
		return (int) (value*scale+0.5f);
	} 
}
