/*
 * Compound view with a connection icon, a flight-code text field and a send button. While it is
 * attached, every text change is passed to the listener as the field's full text. The send button
 * or the keyboard's send action submits the current text, but the keyboard path only does so while
 * the button is enabled. setState is the only input from outside: it sets the icon's visibility
 * and whether sending is allowed. Without a listener, edits and submissions are dropped.
 */
package com.dalvetia.goldilocks.ui.binding;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.binding.ConnectionStatus;

public class SetFlightCodeView extends LinearLayout implements TextWatcher {

    /**
     * onFlightCodeChanged fires on every edit and onFlightCodeSubmitted on send; both receive the
     * whole field text.
     */
    public interface SetFlightCodeListener {
        void onFlightCodeChanged(String flightCode);
        void onFlightCodeSubmitted(String flightCode);
    }

    /**
     * The outer class can read these private fields because this class is nested; setState reads
     * them.
     */
    public static class ViewState {
        private final ConnectionStatus status;
        private final boolean enabled;

        public ViewState(ConnectionStatus status, boolean enabled) {
            this.status = status;
            this.enabled = enabled;
        }
    }

    private Button sendButton;
    private EditText flightCodeField;
    private ImageView stateImageView;
    private SetFlightCodeListener listener;

    public SetFlightCodeView(Context context) {
        super(context);
        setUp(context);
    }

    public SetFlightCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public SetFlightCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp(context);
    }

    /**
     * All three constructors end here, so the layout is inflated into this LinearLayout and the
     * child views are found before any other method runs.
     */
    private void setUp(Context context) {
        inflate(context, R.layout.set_flight_code_view, this);
        stateImageView = findViewById(R.id.state_image_view);
        flightCodeField = findViewById(R.id.flight_code_tv);
        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this::onSendClicked);
        flightCodeField.setOnEditorActionListener(this::onEditorAction);
    }

    private void onSendClicked(View v) {
        sendFlightCode();
    }

    /**
     * Returning true consumes IME_ACTION_SEND even when the button is disabled, so the keyboard
     * action neither sends nor falls through; any other action returns false and gets default
     * handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEND:
                // Gated on the button's state so the keyboard cannot send while setState has
                // disabled sending.
                if (sendButton.isEnabled()) {
                    sendFlightCode();
                }
                return true;
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The watcher is added on attach and removed on detach, so re-attaching the view does not
        // register it twice.
        flightCodeField.addTextChangedListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        flightCodeField.removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Receives the whole current text, for example "AB12" after typing "2" into "AB1".
        if (listener != null) {
            listener.onFlightCodeChanged(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void setState(ViewState state) {
        // Only OK and NEUTRAL change the icon; any other status leaves its visibility as it was.
        // state must not be null.
        switch (state.status) {
            case OK:
                stateImageView.setVisibility(VISIBLE);
                break;
            case NEUTRAL:
                stateImageView.setVisibility(INVISIBLE);
                break;
        }
        sendButton.setEnabled(state.enabled);
    }

    public void setListener(SetFlightCodeListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the field at submit time, so the text sent is what is visible, whatever the last
     * change event carried.
     */
    private void sendFlightCode() {
        if (listener != null) {
            listener.onFlightCodeSubmitted(flightCodeField.getText().toString());
        }
    }
}
