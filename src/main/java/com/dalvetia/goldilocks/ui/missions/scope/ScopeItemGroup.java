/*
 * Collects the ScopeItem children shown under one ZoneType heading in the expandable scope list.
 * It maps that type to its label string and to the color used for it. The children list starts
 * empty and can be replaced as a whole through setChildren.
 */
package com.dalvetia.goldilocks.ui.missions.scope;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.zone.ZoneType;

import java.util.ArrayList;

class ScopeItemGroup {

    private ZoneType items;
    private ArrayList<ScopeItem> children;

    ScopeItemGroup(ZoneType subGroupName) {
        this.items = subGroupName;
        children = new ArrayList<>();
    }

    ArrayList<ScopeItem> getChildren() {
        return children;
    }

    void setChildren(ArrayList<ScopeItem> children) {
        this.children = children;
    }

    int getDisplayStringResId() {
        return items.getDisplayStringResId();
    }

    /**
     * Cover zones and routes share the blue map color and no fly zones use red. Any other zone
     * type falls through to black.
     */
    int getColorResId(){
        switch (items){
            case COVER_ZONE:
            case ROUTE:
                return R.color.blue_map;
            case NO_FLY_ZONE:
                return R.color.red_map;
        }
        return R.color.black;
    }
}
