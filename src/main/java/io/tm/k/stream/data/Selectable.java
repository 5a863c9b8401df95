package io.tm.k.stream.data;

/**
 * An item that a selectable list can mark as chosen.
 */
public interface Selectable {
    boolean isSelected();

    void setSelected(boolean selected);

    boolean isEnabled();
}
