package io.tm.k.stream.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of every table row: the selection state it carries in lists, its Parcel form, and the
 * column readers its subclasses use, each looking a column up by name.
 */
public abstract class TableObject implements Parcelable, Selectable {
    private boolean selected = false;
    private boolean enabled = true;

    public TableObject() {
    }

    protected TableObject(Parcel in) {
        selected = in.readInt() == 1;
        enabled = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(selected ? 1 : 0);
        dest.writeInt(enabled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    protected String s(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    protected int i(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    protected long l(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }
}
