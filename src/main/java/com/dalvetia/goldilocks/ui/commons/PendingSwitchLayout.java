/*
 * Wraps a switch in a layout that treats each user toggle as a request awaiting confirmation. A
 * user change records the requested value, disables the whole control, starts a timeout and
 * notifies the user listener. The owner then confirms by calling setCheckedValue with the
 * resulting state. A matching confirmation cancels the timeout and re-enables the control, while a
 * timeout first clears the pending value and then flips the switch back.
 */
package com.dalvetia.goldilocks.ui.commons;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.AppStyleables;

public class PendingSwitchLayout extends RelativeLayout {

    private SwitchCompat toggle;
    /**
     * True only while setCheckedValue changes the switch, so the switch's own change callback does
     * not start a new pending change.
     */
    private boolean updatingChecked = false;
    private Boolean pendingValue = null;
    private String enabledText = "";
    private String disabledText = "";
    private int timeoutMillis = 5000;
    private TextView statusText;

    private CompoundButton.OnCheckedChangeListener userCheckedChangeListener = null;

    private final Runnable timeoutRunnable = this::onTimeout;

    private void onTimeout() {
        if (pendingValue != null) {
            // pendingValue is cleared before setCheckedValue so the reverted value is accepted; a
            // request to turn on that is never confirmed ends with the switch off and enabled.
            boolean reverted = !pendingValue;
            pendingValue = null;
            setEnabled(true);
            setCheckedValue(reverted);
        }
    }

    public PendingSwitchLayout(Context context) {
        super(context);
        applyAttributes(null);
    }

    public PendingSwitchLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyAttributes(attributeSet);
    }

    public PendingSwitchLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        applyAttributes(attributeSet);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        toggle.setEnabled(enabled);
        statusText.setEnabled(enabled);
    }

    private TextView errorText;

    private void applyAttributes(AttributeSet attrs) {
        inflate(getContext(), R.layout.switch_relative_layout, this);
        setClickable(true);
        setFocusable(true);
        statusText = findViewById(R.id.text);
        errorText = findViewById(R.id.text_error);
        toggle = findViewById(R.id.switch_compat);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, AppStyleables.Styleables.PendingSwitchLayout);

            String commonText = a.getString(0);
            String enabledAttr = a.getString(2);
            String disabledAttr = a.getString(1);
            // A common text, attribute 0, wins for both states; otherwise attributes 2 and 1 are
            // used only when both are present.
            if (commonText != null) {
                enabledText = disabledText = commonText;
            } else if (enabledAttr != null && disabledAttr != null) {
                enabledText = enabledAttr;
                disabledText = disabledAttr;
            }
            a.recycle();
        }
        // Any empty text replaces both texts with the stock enabled and disabled strings.
        if (TextUtils.isEmpty(enabledText) || TextUtils.isEmpty(disabledText)) {
            enabledText = getContext().getString(R.string.enabled);
            disabledText = getContext().getString(R.string.disabled);
        }

        statusText.setText(enabledText);
        // Set checked before the change listener is attached, so this initial state starts no
        // pending change.
        toggle.setChecked(true);

        this.setOnClickListener(this::onLayoutClicked);
        toggle.setOnCheckedChangeListener(this::onSwitchChanged);
    }

    private void onLayoutClicked(View view) {
        toggle.performClick();
    }

    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        beginPendingChange();
    }

    private void beginPendingChange() {
        if (!updatingChecked) {
            pendingValue = toggle.isChecked();
            setEnabled(false);
            // Uses the timeout in force now; setTimeout only affects later changes.
            postDelayed(timeoutRunnable, timeoutMillis);
            if (userCheckedChangeListener != null) {
                userCheckedChangeListener.onCheckedChanged(toggle, pendingValue);
            }
        }
    }

    public void setOnCheckedChangeByUserListener(CompoundButton.OnCheckedChangeListener userCheckedChangeListener) {
        this.userCheckedChangeListener = userCheckedChangeListener;
    }

    public void setCheckedValue(boolean checked) {
        updatingChecked = true;
        // With nothing pending any value is applied; while pending, a value different from the
        // request is ignored and the timeout keeps running.
        boolean isSame = pendingValue == null || pendingValue.equals(checked);
        boolean wasPending = pendingValue != null;
        if (isSame) {
            if (wasPending) {
                removeCallbacks(timeoutRunnable);
                pendingValue = null;
                setEnabled(true);
            }
            toggle.setChecked(checked);
            statusText.setText(checked ? enabledText : disabledText);
        }
        updatingChecked = false;
    }

    public void setTimeout(int millis) {
        timeoutMillis = millis;
    }

    public void setTextError(String text) {
        errorText.setText(text);
        // Null or empty text hides the error line.
        errorText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
