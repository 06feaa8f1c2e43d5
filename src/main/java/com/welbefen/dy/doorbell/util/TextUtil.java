/*
 * Wraps a title in a SpannableString that is underlined along its whole length.
 */
package com.welbefen.dy.doorbell.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;

public class TextUtil {

    /**
     * Returns null for a null or empty title, so callers must check the result before using it.
     */
    public static SpannableString getTextSlideLine(String title){
        SpannableString sp = null;
        if (!TextUtils.isEmpty(title)){
            sp = new SpannableString(title);
            sp.setSpan(new UnderlineSpan(), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sp;
    }
}
