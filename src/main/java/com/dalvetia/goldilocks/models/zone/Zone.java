/*
 * Base for the map zones: it holds the id, name, group and the locked, visible, hidden, shared,
 * selected and editable flags, and writes the parcel prefix that subclasses extend. LandingStrip
 * and NoFlyZone call super(in) first when reading and super.writeToParcel first when writing, so
 * these fields lead their parcels. Subclasses supply type, copy, center, footprint and
 * renderability.
 */
package com.dalvetia.goldilocks.models.zone;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.flight.GeoPosition;

public abstract class Zone implements Parcelable {

    /**
     * Takes whatever defaultId holds when the zone is created; defaultId is public and not final.
     */
    private long id = defaultId;
    private String name = "";
    /**
     * Stays −1 until setGroupId and is not written to the parcel.
     */
    private long groupId = -1L;
    private boolean locked = false;
    private boolean visible = true;
    private boolean shared;
    private boolean selected;
    private boolean editable;
    private boolean hidden = false;


    public abstract ZoneType getType();

    public abstract Zone copy();

    public abstract GeoPosition getCenter();

    public abstract BoundingBox getFootprint();

    public abstract boolean isRenderable();

    public static long defaultId = -1;

    public Zone() {
    }

    /**
     * Reads in exactly writeToParcel's order; any mismatch would shift every subclass field read
     * after it.
     */
    protected Zone(Parcel in) {

        id = in.readLong();
        name = in.readString();
        shared = in.readByte() != 0;
        selected = in.readByte() != 0;
        editable = in.readByte() != 0;
        visible = in.readByte() != 0;
        locked = in.readByte() == 1;
        hidden = in.readByte() != 0;
    }

    /**
     * Copies only name, shared, selected, editable and visible. id, groupId, locked and hidden keep
     * their field defaults, so the copy starts at defaultId.
     */
    public Zone(Zone source) {
        this.name = source.name;
        this.shared = source.shared;
        this.selected = source.selected;
        this.editable = source.editable;
        this.visible = source.visible;
    }

    public boolean isEditable() {
        return this.editable;
    }

    public void setEditable(final boolean editable) {
        this.editable = editable;
    }

    public boolean isShared() { return shared; }
    public void setShared(final boolean shared) { this.shared = shared; }

    public boolean isSelected() { return selected; }
    public void setSelected(final boolean selected) { this.selected = selected; }

    public long getId() {
        return id;
    }

    public void setId(long id) { this.id = id; }

    public String getName() {
        return name;
    }

    /**
     * Returns this so calls can chain, as setGroupId and setLocked also do.
     */
    public Zone setName(String name) {
        this.name = name;
        return this;
    }

    public long getGroupId() {
        return groupId;
    }

    public Zone setGroupId(long groupId) {
        this.groupId = groupId;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        // Keeps visible as the inverse of hidden; setVisible alone does not change hidden.
        this.visible = !hidden;
        this.hidden = hidden;
    }

    public boolean isLocked() {
        return locked;
    }

    public Zone setLocked(boolean locked) {
        this.locked = locked;
        return this;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public static class ZoneHolder {

        public final Zone zone;

        public ZoneHolder(final Zone zone) {
            this.zone = zone;
        }
    }

    /**
     * Parcelable methods
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeByte((byte) (shared ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (editable ? 1 : 0));
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeByte((byte) (locked ? 1: 0));
        dest.writeByte((byte) (hidden ? 1: 0));
    }
}
