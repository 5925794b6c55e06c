package com.zenvira.library.utils;

import android.content.res.ColorStateList;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.SeekBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text and widget helpers.
 */
public final class CommonUtils {

    /** Told which link was tapped: its address and the text shown for it. */
    public interface LinkClickListener {
        void onLinkClicked(String href, String desc);
    }

    private static final Pattern ANCHOR = Pattern.compile("<a\\s[^>]*?href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern WEB_URL = Pattern.compile("https?://[^\\s<>\"]+", Pattern.CASE_INSENSITIVE);

    private CommonUtils() {
    }

    /**
     * Turns the links of a text into tappable spans in the given colour, underlined when
     * underline is set. An html anchor {@code <a href="...">label</a>} is replaced by its label;
     * plain http(s) addresses stay as they are. Taps go to listener, which may be null. Spans
     * already in the text are kept. The text must be shown with a LinkMovementMethod.
     */
    public static SpannableStringBuilder parseAndFormatURLs(CharSequence text, boolean underline, int color, LinkClickListener listener) {
        SpannableStringBuilder result = new SpannableStringBuilder(text != null ? text : "");

        Matcher anchor = ANCHOR.matcher(result);
        int from = 0;
        while (anchor.find(from)) {
            String href = anchor.group(1);
            String label = anchor.group(2);
            int start = anchor.start();
            result.replace(start, anchor.end(), label);
            setLink(result, start, start + label.length(), href, label, underline, color, listener);
            from = start + label.length();
            anchor.reset(result);
        }

        Matcher url = WEB_URL.matcher(result);
        while (url.find()) {
            if (result.getSpans(url.start(), url.end(), LinkSpan.class).length == 0) {
                String address = url.group();
                setLink(result, url.start(), url.end(), address, address, underline, color, listener);
            }
        }

        return result;
    }

    private static void setLink(SpannableStringBuilder text, int start, int end, String href, String desc, boolean underline, int color, LinkClickListener listener) {
        text.setSpan(new LinkSpan(href, desc, underline, color, listener), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Tints the track and the thumb of the bar. */
    public static void setSeekBarTintColor(SeekBar bar, int color) {
        ColorStateList tint = ColorStateList.valueOf(color);
        bar.setProgressTintList(tint);
        bar.setThumbTintList(tint);
    }

    private static class LinkSpan extends ClickableSpan {
        private final String mHref;
        private final String mDesc;
        private final boolean mUnderline;
        private final int mColor;
        private final LinkClickListener mListener;

        LinkSpan(String href, String desc, boolean underline, int color, LinkClickListener listener) {
            mHref = href;
            mDesc = desc;
            mUnderline = underline;
            mColor = color;
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (mListener != null) {
                mListener.onLinkClicked(mHref, mDesc);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(mColor);
            ds.setUnderlineText(mUnderline);
        }
    }
}
