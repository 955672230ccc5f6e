/*
 * Shows a label followed by a space and a downloaded or not-downloaded state string, and tints
 * only the state part with an error color while the view is not activated. The label comes from
 * the first styleable attribute. Every setActivated call rebuilds the text, so activation alone
 * switches between the two states.
 */
package com.dalvetia.goldilocks.ui.commons;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.AppStyleables;

public class DownloadedTextView extends AppCompatTextView {
    /**
     * Stays empty unless the layout supplies a non-empty label; with an empty label the text
     * starts with the space.
     */
    private String label = "";
    private int errorColor;

    public DownloadedTextView(Context context) {
        super(context);
        applyAttributes(null);
    }

    public DownloadedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public DownloadedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray a = getContext().obtainStyledAttributes(attributeSet, AppStyleables.Styleables.DownloadedTextView);
            String text = a.getString(0);
            if (!TextUtils.isEmpty(text)) {
                label = text;
            }
            a.recycle();
        }
        // Loaded before setActivated(false) below, because that call already builds the text and
        // applies this color.
        errorColor = ContextCompat.getColor(getContext(), R.color.error_icon_checklist);
        setActivated(false);
        updateText();
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        updateText();
    }

    private void updateText() {
        Resources res = getResources();
        String add = res.getString(isActivated() ? R.string.state_downloaded : R.string.state_not_downloaded);
        Spannable span = new SpannableString(label + " " + add);
        // Skips the label and its space, so the colored span covers only the state string; label
        // "Map" gives start 4.
        int start = label.length() + 1;
        int end = span.length();
        if (!isActivated()) {
            span.setSpan(new ForegroundColorSpan(errorColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(span);
    }
}
