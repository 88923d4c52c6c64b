/*
 * Masks an account number in a text view by reporting positions 3 to 6 as '*', while every other
 * character and the length pass through unchanged, e.g. "1234567890" displays as "123****890".
 */
package com.talrevex.capitalorder.object.order.tools;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class AccountTransformationMethod extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new AccountCharSequence(source);
    }

    private class AccountCharSequence implements CharSequence{
        private CharSequence t;
        public AccountCharSequence(CharSequence s){t = s;}

        @Override
        public int length() {
            return t.length();
        }

        @Override
        public char charAt(int index) {
            if ( index>2 && index<7)
                return '*';
            else
                return t.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Returns the unmasked source characters; only charAt applies the mask.
            return t.subSequence(start,end);
        }
    }
}
