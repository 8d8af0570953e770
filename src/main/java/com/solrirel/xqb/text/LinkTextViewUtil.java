/*
 * Builds styled SpannableStrings and appends each one to the end of an existing TextView, so a
 * caller can compose one line from plain, coloured and clickable pieces by calling these methods
 * in turn. Every span covers only the piece being appended. The clickable variant also switches
 * the TextView to LinkMovementMethod, so that touches reach the span.
 */
package com.solrirel.xqb.text;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

public class LinkTextViewUtil {

    /**
     * 在 TextView 末尾追加带颜色的文字
     */
    public static void appendColorText(TextView textView, String text, int color) {
        SpannableString ss = new SpannableString(text);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from spreading into text appended later, for
        // example a following appendColorText call with a different colour.
        ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(ss);
    }

    /**
     * 在 TextView 末尾追加可点击的文字；listener 为 null 时只追加样式，TextView 自身的点击不受影响
     */
    public static void appendClickableText(TextView textView, String text, final int color, int textSizePx,
                                           final boolean underline, final View.OnClickListener listener) {
        SpannableString ss = new SpannableString(text);
        int end = ss.length();
        ss.setSpan(new ForegroundColorSpan(color), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The size is in pixels, not dp or sp; a dip value can be converted first with
        // NLUIUtils.dip2px.
        ss.setSpan(new AbsoluteSizeSpan(textSizePx), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (underline) {
            ss.setSpan(new UnderlineSpan(), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (listener != null) {
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onClick(widget);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(color);
                    ds.setUnderlineText(underline);
                }
            }, 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without a LinkMovementMethod the TextView does not pass touches to its
            // ClickableSpans, so onClick would never fire.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        textView.append(ss);
    }
}
