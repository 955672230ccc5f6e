/*
 * Adds two hooks to an editable text field: any text change enables a button supplied through
 * bindAction, and the keyboard's Done or Next action calls a supplied listener. Both targets start
 * null and each callback checks for null. The field works unbound, and bindAction can be called at
 * any time after construction.
 */
package com.dalvetia.goldilocks.ui.commons;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextPlus extends AppCompatEditText {

    private Button actionButton;
    private ActionListener actionListener;

    public EditTextPlus(Context context) {
        super(context);
        setupListeners();
    }

    public EditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners();
    }

    public EditTextPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupListeners();
    }

    public EditTextPlus(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        setupListeners();
    }

    private void setupListeners() {
        addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only enables; nothing in this class disables the button again, so that stays
                // with the caller.
                if (actionButton != null) {
                    actionButton.setEnabled(true);
                }
            }
        });
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    if (actionListener != null) {
                        actionListener.onActionRequested();
                    }
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // for Done or Next still runs after the listener.
                return false;
            }
        });
    }

    /**
     * Replaces both targets together; passing null for either turns off that hook.
     */
    public void bindAction(Button button, ActionListener listener) {
        actionButton = button;
        actionListener = listener;
    }

    public interface ActionListener {
        void onActionRequested();
    }
}
