/*
 * Line that reports SD card space as a message, with a background colour picked from a health
 * status. It has no text until updateStatus is first called, and each later call replaces both the
 * message and the colour.
 */
package com.dalvetia.goldilocks.ui.monitoring.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.msg.HealthStatus;

public class SdCardFreeSpaceView extends LinearLayout {

    private TextView messageView;

    public SdCardFreeSpaceView(Context context) {
        super(context);
        initView(context);
    }

    public SdCardFreeSpaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SdCardFreeSpaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public SdCardFreeSpaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this view as root makes the layout's views children of this LinearLayout,
        // so messageView can be looked up right after.
        inflate(context, R.layout.sd_card_space_view, this);
        messageView = (TextView)findViewById(R.id.text_view_message);
    }

    /**
     * freeSpace and totalSpace go unchanged into the format strings, and neither of them affects
     * which case is chosen.
     */
    public void updateStatus(HealthStatus status, float freeSpace, float totalSpace) {
        // OK and UNKNOWN both show free over total space on a transparent background, e.g. 12.5
        // and 64.0 fill the two format arguments. WARNING shows only the free space on yellow.
        // CRITICAL shows a fixed full-disk message on orange and ignores both numbers. A null
        // status throws a NullPointerException at the switch.
        switch (status) {
            case OK:
            case UNKNOWN:
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
                messageView.setText(getContext()
                        .getString(R.string.free_space_over_total_space_gb, freeSpace, totalSpace));
                break;
            case WARNING:
                setBackgroundColor(ContextCompat.getColor(getContext(),
                        R.color.yellow_full));
                messageView.setText(getContext()
                        .getString(R.string.free_space_left, freeSpace));
                break;
            case CRITICAL:
                setBackgroundColor(ContextCompat.getColor(getContext(),
                        R.color.orange_full));
                messageView.setText(getContext()
                        .getString(R.string.disk_space_full));
                break;
        }
    }
}
