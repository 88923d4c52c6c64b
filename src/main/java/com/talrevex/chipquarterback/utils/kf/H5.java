package com.talrevex.chipquarterback.utils.kf;

/**
 * HTML snippets for Html.fromHtml texts. The order module's H5 carries imageTag, wrapSmall,
 * fontColor and createImageGetter.
 */
public class H5 extends com.talrevex.capitalorder.utils.H5 {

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
}
