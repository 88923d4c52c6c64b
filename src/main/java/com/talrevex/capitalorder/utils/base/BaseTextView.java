/*
 * A TextView for building in code. Each chained setter calls the matching TextView setter and
 * returns this, and the with-prefixed setters forward to those, so a view can be set up in one
 * expression.
 */
package com.talrevex.capitalorder.utils.base;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView with chained setters (text sizes in sp).
 */
public class BaseTextView extends AppCompatTextView {

    /**
     * Only the code constructor exists, so the view cannot be inflated from XML, which needs a
     * constructor that takes an AttributeSet.
     */
    public BaseTextView(Context context) {
        super(context);
    }

    /**
     * Padding is in pixels.
     */
    public BaseTextView padding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
        return this;
    }

    /**
     * The one-argument setTextSize reads the size as sp.
     */
    public BaseTextView textSize(float size) {
        setTextSize(size);
        return this;
    }

    /**
     * Takes a color value, not a resource id.
     */
    public BaseTextView textColor(int color) {
        setTextColor(color);
        return this;
    }

    public BaseTextView text(String text) {
        setText(text);
        return this;
    }

    public BaseTextView gravity(int gravity) {
        setGravity(gravity);
        return this;
    }

    public BaseTextView backgroundColor(int color) {
        setBackgroundColor(color);
        return this;
    }

    /**
     * A resource id of 0 removes the background.
     */
    public BaseTextView backgroundRes(int resId) {
        setBackgroundResource(resId);
        return this;
    }

    /**
     * Returns nothing, so it ends a chain; backgroundRes is the chaining form.
     */
    public void setBackgroundRes(int resId) {
        setBackgroundResource(resId);
    }

    public BaseTextView layoutParams(ViewGroup.LayoutParams params) {
        setLayoutParams(params);
        return this;
    }

    public BaseTextView withLayoutParams(ViewGroup.LayoutParams params) {
        return layoutParams(params);
    }

    public BaseTextView withBackgroundColor(int color) {
        return backgroundColor(color);
    }

    public BaseTextView withTextColor(int color) {
        return textColor(color);
    }

    public BaseTextView withTextSize(float size) {
        return textSize(size);
    }

    public BaseTextView withTypeface(Typeface typeface) {
        setTypeface(typeface);
        return this;
    }

    public BaseTextView withGravity(int gravity) {
        return gravity(gravity);
    }

    public BaseTextView withMaxLines(int lines) {
        setMaxLines(lines);
        return this;
    }

    public BaseTextView withText(String text) {
        return text(text);
    }
}
