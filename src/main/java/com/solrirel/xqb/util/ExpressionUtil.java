/*
 * Turns face codes such as [f001] in text into image spans. Each code is matched by FACE_PATTERN
 * and lowercased into a field name on R.drawable. The drawable found by reflection is drawn at a
 * square pictSizePX size over the code's characters. getExpressionString builds the
 * SpannableString and starts dealExpression at offset 0; dealExpression handles one match and then
 * recurses past it.
 */
package com.solrirel.xqb.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;

import com.solrirel.xqb.R;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionUtil {

    /**
     * 对spanableString进行正则判断，如果符合要求，则以表情图片替换
     */
    private static void dealExpression(Context context, SpannableString spannableString,
                                       Pattern patten, int start, int pictSizePX) throws SecurityException,
            NoSuchFieldException, NumberFormatException, IllegalArgumentException,
            IllegalAccessException {
        Matcher matcher = patten.matcher(spannableString);
        while (matcher.find()) {
            String key = matcher.group(0);
            // Matches before start were handled by an outer call, so only codes at or after the
            // offset are processed here.
            if (matcher.start() < start) {
                continue;
            }
            Field field;
            try {
                // Brackets are stripped and the name lowercased because the pattern is
                // case-insensitive: "[F001]" and "[f001]" both look up field f001, and codes with
                // no such field stay as plain text.
                field = R.drawable.class.getDeclaredField(key.replace("[", "").replace("]", "").toLowerCase());
            } catch (NoSuchFieldException e) {
                continue;
            }
            int resId = Integer.parseInt(field.get(null).toString());
            if (resId != 0) {
                Drawable drawable = context.getResources().getDrawable(resId);
                drawable.setBounds(0, 0, pictSizePX, pictSizePX);// 这里设置图片的大小
                ImageSpan imageSpan = new ImageSpan(drawable);
                int end = matcher.start() + key.length();
                spannableString.setSpan(imageSpan, matcher.start(), end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // After one span is set, the search resumes past it in a recursive call and this
                // loop stops, so recursion depth grows by one per replaced code.
                if (end < spannableString.length()) {
                    dealExpression(context, spannableString, patten, end, pictSizePX);
                }
                break;
            }
        }
    }

    // 对spanableString进行正则判断
    public static SpannableString getExpressionString(Context context, String str, int pictSizePX) {
        SpannableString spannableString = new SpannableString(str);
        Pattern sinaPatten = Pattern.compile(FACE_PATTERN, Pattern.CASE_INSENSITIVE);
        try {
            dealExpression(context, spannableString, sinaPatten, 0, pictSizePX);
        } catch (Exception e) {
            Log.e("dealExpression", e.getMessage());
        }
        return spannableString;
    }

    public static final String FACE_PATTERN = "\\[(f\\d{3})\\]";
}
