/*
 * Tracks which items of a list adapter are selected, keeping a separate selection list in step
 * with each item's own selected flag. Clicks come in through select, which applies the configured
 * mode. CHOICE_SINGLE keeps one item and ignores a second tap on it. CHOICE_SINGLE_ENABLE_OFF
 * keeps at most one item but lets a second tap deselect it, and CHOICE_MULTIPLE toggles items
 * freely. After the items change, updateSelectedItems must be called so the selection list matches
 * them again. Several methods lock on the selection list while reading or changing it.
 */
package io.tm.k.stream.adapter;

import android.content.Context;

import io.tm.k.stream.data.Selectable;

import java.util.ArrayList;
import java.util.List;

public abstract class ReSelectableAdapter<T extends Selectable, VH extends ReAbstractViewHolder> extends ReAdapter<T, VH> {

    public static final int CHOICE_SINGLE = 0;
    public static final int CHOICE_SINGLE_ENABLE_OFF = 1;
    public static final int CHOICE_MULTIPLE = 2;

    protected boolean checkMode = false;

    /**
     * Defaults to 0, which is CHOICE_SINGLE, until setSelectMode is called.
     */
    private int selectMode;
    /**
     * Holds the same item objects as items, in the order they were selected, so the last element
     * is the newest.
     */
    private List<T> selectedList = new ArrayList<> ();

    public ReSelectableAdapter(int layoutId, List<T> items, Context context) {
        super(layoutId, items, context);
    }

    public void setSelectMode(int mode) {
        selectMode = mode;
    }

    /**
     * Returns the internal list itself, so changes made through it are not reflected in the items'
     * selected flags.
     */
    public List<T> getSelectedList() {
        return this.selectedList;
    }

    // returns the most recently selected item
    public T getFirstSelectedItem() {
        synchronized (selectedList)
        {
            if (selectedList.size() > 0) {
                return selectedList.get(selectedList.size() - 1);
            }
        }
        return null;
    }



    public void clearSelection() {
        synchronized (selectedList)
        {
            // Each previously selected row is redrawn on its own, by looking up its current
            // position in items.
            for (T item : selectedList) {
                item.setSelected(false);
                notifyItemChanged(items.indexOf(item));
            }
            selectedList.clear();
        } // synchronized
    }

    /**
     * Unlike clearSelection, this rebuilds the whole selection from items and redraws every row at
     * once.
     */
    public void setAllSelection() {
        selectedList.clear();
        for(T item : items){
            item.setSelected(true);
            selectedList.add(item);
        }
        notifyDataSetChanged();
    }

    // if a list item was clicked, 'select' it.
    public void select(int position) {
        T item;
        // An out-of-range position makes the call return without changing anything.
        try {
            item = items.get(position);
        } catch (Exception e) {
            return;
        }

        // select list item
        synchronized (selectedList)
        {
            if (selectedList.contains(item)) {
                // Tapping the already selected item keeps it selected in CHOICE_SINGLE; in the
                // other modes it toggles off.
                if (selectMode == CHOICE_SINGLE) return;

                item.setSelected(false);
                selectedList.remove(item);
            } else {
                // Example: in CHOICE_SINGLE_ENABLE_OFF with item 2 selected, select(5) clears and
                // redraws item 2, then selects item 5. clearSelection locks the same list again,
                // which Java's reentrant monitors allow.
                if (selectMode != CHOICE_MULTIPLE) // clear selection
                {
                    clearSelection();
                }
                item.setSelected(true);
                selectedList.add(item);
            }
        }

        // update UI
        if (item != null && item.isEnabled())
            notifyItemChanged(position);
    }

    // call this method after data changed
    public void updateSelectedItems() {
        // Items no longer in the list leave the selection; the ones still in it are reconciled.
        synchronized (selectedList) {
            selectedList.retainAll(items);
        }
        // Items whose selected flag was changed outside this class are then added to or removed
        // from the selection; for example, an item arriving with isSelected true is added.
        for (T item : items) {
            updateSelectedItem(item);
        }
        notifyDataSetChanged();
    }

    // for updateSelectedItems
    private void updateSelectedItem(T item) {
        synchronized (selectedList) {
            final boolean isInSelection = selectedList.contains(item);
            if (item.isSelected() && !isInSelection) { // new item is selected
                selectedList.add(item);
            } else if (!item.isSelected() && isInSelection) { // selected item is removed
                selectedList.remove(item);
            }
        }
    }


    public boolean isCheckMode() {
        return checkMode;
    }

    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        notifyDataSetChanged();
    }

    /**
     * Returns true for an empty items list, since no item fails the check.
     */
    public boolean isSelectedAll(){
        boolean result = true;
        for(T item : this.items){
            if(!item.isSelected()) {
                result = false;
                break;
            }
        }
        return result;
    }

}
