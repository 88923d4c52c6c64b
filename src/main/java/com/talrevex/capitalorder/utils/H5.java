/*
 * Builds HTML fragments as strings for the Html class, and an ImageGetter that resolves the img
 * tags written by imageTag by parsing their source back into a drawable resource id. Text is
 * inserted without escaping.
 */
package com.talrevex.capitalorder.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;

public class H5 {

	public static String fontColor(String c, String text) {
		// A color longer than seven characters keeps only its last six, so "#FF112233" becomes
		// "#112233".
		if (c.length() > 7) {
			c = "#" + c.substring(c.length() - 6);
		}
		return "<font color='" + c + "'>" + text + "</font>";
	}

	public static String colorText(String color, String text) {
		return fontColor(color, text);
	}

	public static String getNbsp() {
		return "&nbsp;";
	}

	public static String getSpaces(int count) {
		StringBuilder spaces = new StringBuilder();
		for (int i = 0; i < count; i += 1) {
			spaces.append(getNbsp());
		}
		return spaces.toString();
	}

	public static String getBullet() {
		return "&#8226;";
	}

	/**
	 * Each pass nests one more big tag, so count 2 gives <big><big>x</big></big>.
	 */
	public static String wrapBig(String str, int count) {
		for (int i = 0; i < count; i += 1) {
			str = "<big>" + str + "</big>";
		}
		return str;
	}

	public static String wrapBold(String str) {
		return "<b>" + str + "</b>";
	}

	public static String heading(String str) {
		return wrapBold(wrapBig(str, 1));
	}

	public static String imageTag(int drawable) {
		return "<img src='" + drawable + "'>";
	}

	public static String wrapSmall(String str, int count) {
		for (int i = 0; i < count; i += 1) {
			str = "<small>" + str + "</small>";
		}
		return str;
	}

	public static Html.ImageGetter createImageGetter(final Context context,final int left, final int top,
			final int right, final int bottom) {
		// A source that is not an integer throws NumberFormatException, and every image gets the
		// same fixed bounds.
		return new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				int resId = Integer.parseInt(source);
				Drawable drawable;
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
					drawable = context.getResources().getDrawable(resId,context.getTheme());
				}
				else{
					drawable = context.getResources().getDrawable(resId);
				}
				drawable.setBounds(left, top, right, bottom);
				return drawable;
			}
		};
	}
}
