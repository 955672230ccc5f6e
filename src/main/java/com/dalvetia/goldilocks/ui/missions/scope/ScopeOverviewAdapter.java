/*
 * Backs an expandable list of zones grouped by type, with one header per cover zone, route or
 * no-fly zone group and one row per zone, plus a popup menu of per-zone actions. addScope,
 * removeScope and getOrCreateGroup keep two structures in step: a map from type to group for
 * lookup, and a list in display order that the list positions index into. Row clicks, the hide
 * icon and menu choices are passed to an OnScopeActionListener, and pendingItem carries the zone
 * that an open popup or the hide icon acts on. The shown code never calls notifyDataSetChanged, so
 * callers must refresh the list after changing scopes.
 */
package com.dalvetia.goldilocks.ui.missions.scope;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.models.zone.ZoneType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;

public class ScopeOverviewAdapter extends BaseExpandableListAdapter implements PopupMenu.OnMenuItemClickListener {
    /**
     * Only these zone types get groups, and their order here is the order groups appear in;
     * addScope ignores every other type.
     */
    private static List<ZoneType> groupTypes;
    static {
        ArrayList<ZoneType> m = new ArrayList<>();
        m.add(ZoneType.COVER_ZONE);
        m.add(ZoneType.ROUTE);
        m.add(ZoneType.NO_FLY_ZONE);
        groupTypes = Collections.unmodifiableList(m);
    }


    private Context context;
    private OnScopeActionListener listener;
    /**
     * The zone the next menu action applies to; while it is non-null, showPopupMenu refuses to
     * open a second popup.
     */
    private ScopeItem pendingItem;
    /**
     * Must hold the same groups as the list below; it is the lookup by type, while the list gives
     * display positions.
     */
    private LinkedHashMap<ZoneType, ScopeItemGroup> groupsByType = new LinkedHashMap<>();
    private ArrayList<ScopeItemGroup> groups = new ArrayList<>();



    public ScopeOverviewAdapter(Context context, OnScopeActionListener listener){
        this.context = context;
        this.listener = listener;
        this.pendingItem = null;
    }

    /**
     * Ids are plain positions, which shift whenever a group is inserted or removed, so they cannot
     * be reported as stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws if groupPosition is outside the current groups list, as do getGroup and getChild.
        return groups.get(groupPosition).getChildren().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ScopeItemGroup group = (ScopeItemGroup)getGroup(groupPosition);
        ArrayList<ScopeItem> children = group.getChildren();
        ScopeItem child = children.get(childPosition);
        return child;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ScopeItemGroup group = (ScopeItemGroup) getGroup(groupPosition);
        // Header views are inflated only when no recycled view is offered; their subviews are
        // looked up on every bind.
        if(convertView == null) {
            convertView = View.inflate(context,R.layout.list_scope_group_header , null);
        }

        TextView heading = (TextView)convertView.findViewById(R.id.mission_prep_scope_group_header_text_view);
        ImageView groupIcon = (ImageView) convertView.findViewById(R.id.icon);


        heading.setText(convertView.getResources().getString(group.getDisplayStringResId()).trim());

        // SRC_IN keeps the icon's shape but replaces its colour with the group's colour.
        groupIcon.setColorFilter(ContextCompat.getColor(GoldilocksApplication.getAppContext(), group.getColorResId()), PorterDuff.Mode.SRC_IN);
        ImageButton expandButton = (ImageButton)convertView.findViewById(R.id.expand_button);

        // The cast requires the parent to be an ExpandableListView; the arrow points up for an
        // expanded group and down for a collapsed one.
        if (group.getChildren().size() != 0){
            if (((ExpandableListView)parent).isGroupExpanded(groupPosition)){
                expandButton.setImageDrawable(ContextCompat.getDrawable(convertView.getContext(),R.drawable.ic_keyboard_arrow_up_24dp));
            }else{
                expandButton.setImageDrawable(ContextCompat.getDrawable(convertView.getContext(),R.drawable.ic_keyboard_arrow_down_24dp));
            }
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ScopeItem item = (ScopeItem)getChild(groupPosition,childPosition);

        ViewHolder vh;

        // The holder stored as the view's tag saves repeated findViewById calls when a row is
        // recycled.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.list_scope_or_dem_item, null);
            vh = new ViewHolder();
            vh.rootView = convertView.findViewById(R.id.linear_root_view);
            vh.nameView = (TextView) convertView.findViewById(R.id.text_view_name);
            vh.moreButton = (ImageButton) convertView.findViewById(R.id.icon_more_actions);
            vh.iconView = (ImageView) convertView.findViewById(R.id.icon_left);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder)convertView.getTag();
        }

        vh.nameView.setText(item.getName().trim());
        vh.nameView.setClickable(false);

        // Listeners are set on every bind so a recycled row acts on its current item, not the one
        // it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleItemClick(item);
            }
        });

        // A selected scope is shown with the row in its activated state.
        vh.rootView.setActivated(item.getScope().isSelected());

        // showPopupMenu runs first so pendingItem is set before the item is also reported as
        // clicked.
        vh.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(view, item);
                handleItemClick(item);
            }
        });

        // The icon is shown only for hidden scopes; tapping it calls onHide, which also serves to
        // show again, as the popup titles its hide entry "show" for hidden scopes.
        if (item.getScope().isVisible()){
            vh.iconView.setVisibility(View.INVISIBLE);
            vh.iconView.setClickable(false);
            vh.iconView.setEnabled(false);
        }else{
            vh.iconView.setVisibility(View.VISIBLE);
            vh.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Set directly, without a popup, because hideSelected reads the target from
                    // pendingItem.
                    pendingItem = item;
                    hideSelected();
                }
            });
            vh.iconView.setEnabled(true);
        }

        return convertView;
    }


    private static class ViewHolder {
        private TextView nameView;
        private ImageButton moreButton;
        private ImageView iconView;
        private View rootView;
    }

    /**
     * Every known entry returns true even when pendingItem is null. Center and edit clear
     * pendingItem at once, hide clears it through hideSelected, and delete leaves it for
     * showDeleteConfirmation, after which the popup's dismiss listener clears it.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_hide: {
                if (pendingItem != null) {
                    LogManager.getInstance().log(
                            "ScopeOverviewAdapter",
                            LogCategory.UI,
                            "Clicked hide on "+pendingItem.getName());

                    hideSelected();
                }
                return true;
            }

            case R.id.menu_center: {
                if (pendingItem != null) {
                    LogManager.getInstance().log(
                            "ScopeOverviewAdapter",
                            LogCategory.UI,
                            "Clicked center on "+pendingItem.getName());

                    listener.onCenter(pendingItem);
                    pendingItem = null;
                }
                return true;
            }

            case R.id.menu_delete: {
                if (pendingItem != null) {
                    LogManager.getInstance().log(
                            "ScopeOverviewAdapter",
                            LogCategory.UI,
                            "Clicked delete on "+pendingItem.getName());

                    showDeleteConfirmation();
                }
                return true;
            }

            case R.id.menu_edit: {
                if (pendingItem != null) {
                    LogManager.getInstance().log(
                            "ScopeOverviewAdapter",
                            LogCategory.UI,
                            "Clicked edit on "+pendingItem.getName());

                    listener.onEdit(pendingItem);
                    pendingItem = null;
                }
                return true;
            }
            default:
                return false;
        }

    }

    /**
     * Copied to a final local because dismissing the popup resets pendingItem to null before the
     * user answers the dialog.
     */
    private void showDeleteConfirmation(){
        final ScopeItem item = pendingItem;

        LogManager.getInstance().log(
                "ScopeOverviewAdapter",
                EnumSet.of(LogCategory.UI, LogCategory.DIALOG),
                "'Are you sure you want to remove this area?'");

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        String message = context.getString(R.string.warning_area_deleting);
        // For a scope the flight manager reports as referenced, the association warning goes
        // first, then a blank line, then the normal delete warning.
        if (FlightManagerProvider.getInstance().getFlightManager().isReferenced(item.getScope())){
            message = context.getString(R.string.warning_area_already_associated_delete)+"\n\n"+message;
        }

        builder.setMessage(message);

        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // This will log the OK clicks
                LogManager.getInstance().log(
                        "ScopeOverviewAdapter",
                        EnumSet.of(LogCategory.UI, LogCategory.DIALOG),
                        "OK has been clicked");

                listener.onDelete(item);
            }
        });

        // Cancel only closes the dialog; onDelete is not called.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns the display index of the zone's group, or 0 without adding anything for a type
     * outside groupTypes. Children are appended with no duplicate check, so adding the same zone
     * twice gives two rows.
     */
    int addScope(Zone scope){
        if (!groupTypes.contains(scope.getType())){
            return 0;
        }

        ScopeItem child = new ScopeItem(scope);
        ScopeItemGroup group = groupsByType.get(scope.getType());
        if (group == null){
            group = getOrCreateGroup(scope.getType());
        }
        ArrayList<ScopeItem> children = group.getChildren();
        children.add(child);
        group.setChildren(children);

        return this.groups.indexOf(group);
    }

    /**
     * Expects the zone's type to already have a group. Rows are matched by reference, not
     * equality, and only the first match is removed; the break also stops the for-each loop before
     * the modified list is iterated again.
     */
    public void removeScope(Zone item){
        ScopeItemGroup group = groupsByType.get(item.getType());

        for (ScopeItem child : group.getChildren()){
            if (child.getScope() == item){
                group.getChildren().remove(child);
                break;
            }
        }

        // An emptied group is dropped from both the map and the list, so its header disappears and
        // later group positions shift down by one.
        if (group.getChildren().size() == 0){
            //remove group
            ScopeItemGroup removeGroup = groupsByType.remove(item.getType());
            groups.remove(removeGroup);
        }
    }

    /**
     * A new group is inserted after every existing group whose type comes earlier in groupTypes.
     * For example, with only a no-fly group present, adding a route counts the absent cover group
     * as 0 and stops at ROUTE, so the route group goes to position 0. A type not in groupTypes
     * never stops the loop and ends up last.
     */
    public ScopeItemGroup getOrCreateGroup(ZoneType type){
        ScopeItemGroup group = groupsByType.get(type);
        if (group == null){
            //create the group item
            group = new ScopeItemGroup(type);
            int insertPosition = 0;//start of list.
            for (ZoneType item : groupTypes){
                if (item == type){
                    break;
                }
                if (groupsByType.get(item) != null){
                    insertPosition += 1;
                }
            }

            groupsByType.put(type, group);
            groups.add(insertPosition,group);
        }
        return group;
    }

    /**
     * Only one popup at a time: a tap while another item is pending is ignored, and dismissal
     * clears pendingItem so the next tap opens a menu.
     */
    private void showPopupMenu(View view, ScopeItem item){
        if (pendingItem == null) {
            pendingItem = item;

            PopupMenu popup = new PopupMenu(context, view);
            MenuInflater inflater = popup.getMenuInflater();
            popup.setOnMenuItemClickListener(this);
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    pendingItem = null;
                }
            });
            inflater.inflate(R.menu.menu_pop_up_scope_item_more_actions, popup.getMenu());
            MenuItem hide = popup.getMenu().findItem(R.id.menu_hide);
            // The same menu entry reads "hide" for a visible scope and "show" for a hidden one,
            // and both lead to onHide.
            hide.setTitle(pendingItem.getScope().isVisible() ? R.string.hide : R.string.show);
            popup.show();
        }
    }

    /**
     * Unlike the other callbacks, clicks are forwarded only when a listener is set.
     */
    private void handleItemClick(ScopeItem item){
        if (listener != null){
            LogManager.getInstance().log(
                    "ScopeOverviewAdapter",
                    LogCategory.UI,
                    "Clicked "+item.getName());
            listener.onItemClick(item);
        }
    }

    /**
     * Must run only with pendingItem set; it clears the item afterwards so a later popup can open.
     */
    private void hideSelected(){
        listener.onHide(pendingItem);
        pendingItem = null;
    }


    /**
     * Callbacks through which the host handles each action; every one receives the row's
     * ScopeItem.
     */
    public interface OnScopeActionListener{
        void onEdit(ScopeItem item);
        void onCenter(ScopeItem item);
        void onHide(ScopeItem item);
        void onDelete(ScopeItem item);
        void onItemClick(ScopeItem item);
    }

}
