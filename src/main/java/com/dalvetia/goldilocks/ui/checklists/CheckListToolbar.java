/*
 * A Toolbar that inflates its own title bar, shows a title and mirrors radio link state. The title
 * comes from a styled attribute at inflation time and later from setTitle, which defers the text
 * change through post. While attached to a window, the view is registered on the default EventBus.
 * Each SubsystemStates event it receives on the main thread passes its link status to the
 * RadioLinkAlertView. The go-to-map listener is only stored here.
 */
package com.dalvetia.goldilocks.ui.checklists;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.AppStyleables;
import com.dalvetia.goldilocks.models.status.LinkStatus;
import com.dalvetia.goldilocks.models.status.SubsystemStates;
import com.dalvetia.goldilocks.ui.monitoring.RadioLinkAlertView;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class CheckListToolbar extends Toolbar {

    private TextView titleText;
    private RadioLinkAlertView radioLinkView;
    private String title;

    private GoToMapListener goToMapListener;

    public interface GoToMapListener {
    }

    public CheckListToolbar(Context context) {
        super(context);
        initViews();
    }

    public CheckListToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes are read before initViews so that applyTitle shows the XML title at once;
        // the one-argument constructor skips this and starts with an empty title.
        readStyleAttributes(context, attrs);
        initViews();
    }

    public CheckListToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readStyleAttributes(context, attrs);
        initViews();
    }

    private void readStyleAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, AppStyleables.Styleables.CheckListToolbar);
        {
            // Index 0 of the styleable array; getString returns null when the attribute is absent,
            // and applyTitle then shows empty text.
            title = array.getString(0);
        }
        // recycle hands the TypedArray back for reuse, so it must come after every read from it.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows window attachment and is undone in onDetachedFromWindow, so a
        // detached toolbar receives no events.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    private void initViews() {
        View root = inflate(getContext(), R.layout.checklist_title_bar, this);

        titleText = root.findViewById(R.id.title_text);

        Button btnGoToMap = root.findViewById(R.id.checklist_btn_go_to_map);

        radioLinkView = root.findViewById(R.id.radio_link_view);

        applyTitle();
    }

    private void applyTitle() {
        // A null title is shown as an empty string.
        titleText.setText(title == null ? "" : title);
    }

    public void updateRadioLinkState(LinkStatus newStatus) {
        // findViewById returns null if the inflated layout has no radio_link_view, so updates are
        // then ignored.
        if (radioLinkView != null) {
            radioLinkView.setLinkState(newStatus, false);
        }
    }

    public void setGoToMapListener(GoToMapListener listener) {
        this.goToMapListener = listener;
    }

    // public API

    public void setTitle(String title) {
        // Only a real change triggers an update: with the title "A", setTitle("A") and a
        // null-to-null call do nothing, while setTitle(null) stores null and later shows empty
        // text.
        if ((this.title == null && title != null) || (this.title != null && !this.title.equals(title))) {
            this.title = title;
            postTitleUpdate();
        }
    }

    private void postTitleUpdate() {
        // post runs applyTitle later on the view's message queue, so the text changes after
        // setTitle returns rather than inside it.
        post(this::applyTitle);
    }

    // EventBus notifications

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SubsystemStates status) {
        // Null events are ignored and leave the link view unchanged.
        if (status == null) return;
        updateRadioLinkState(status.getLinkStatus());
    }

}
