package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A checkable list of choices that can be narrowed by a search text. Items are checked by key
 * (ChooseItemTransformer.getKey), so equal keys check together. Positions are of the shown
 * (filtered) list, except in the "NotFiltered" calls and in ChoicesListener.itemCheckedChanged,
 * which use positions in the whole list; an item's id is its position in the whole list. In
 * single mode checking an item unchecks the others. Tapping a row toggles it.
 */
public class FilteredChoiceListAdapter<T> extends BaseAdapter {

    private final Context context;
    private final boolean multiple;
    private final List<T> items;
    private final ChooseItemTransformer<T> transformer;
    /**
     * Checks are held by key, not position, so they survive filtering and items sharing a key
     * check together.
     */
    private final Set<String> checkedKeys = new LinkedHashSet<>();
    /**
     * Whole-list indexes of the shown items, in list order; replaced on each filter or clear.
     */
    private List<Integer> shown;
    private ChoicesListener<T> choicesListener;

    /** The initially checked keys may be null (none). */
    public FilteredChoiceListAdapter(Context context, boolean multiple, Collection<T> items,
                                     Set<String> initiallyCheckedKeys, ChooseItemTransformer<T> transformer) {
        this.context = context;
        this.multiple = multiple;
        // A copy, so later changes to the caller's collection do not shift positions.
        this.items = new ArrayList<>(items);
        this.transformer = transformer;
        if (initiallyCheckedKeys != null) {
            checkedKeys.addAll(initiallyCheckedKeys);
        }
        showAll();
    }

    private void showAll() {
        shown = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shown.add(i);
        }
    }

    public void setChoicesListener(ChoicesListener<T> choicesListener) {
        this.choicesListener = choicesListener;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(shown.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The whole-list index stays the same under any filter, which is what hasStableIds
        // promises.
        return shown.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public T getNotFilteredItem(int position) {
        return items.get(position);
    }

    public long getNotFilteredItemId(int position) {
        return position;
    }

    /** Checks or unchecks the item at the position in the whole list, and tells the listener. */
    public void setNonFilteredItemCheck(int position, boolean checked) {
        String key = transformer.getKey(items.get(position));
        // In single mode every other checked key is removed first, and the listener is told for
        // each such position.
        if (checked && !multiple) {
            for (int i = 0; i < items.size(); i++) {
                if (i != position && checkedKeys.contains(transformer.getKey(items.get(i)))) {
                    checkedKeys.remove(transformer.getKey(items.get(i)));
                    notifyItemChecked(i, false);
                }
            }
        }
        // changed is false when the item was already in that state; the listener is then not told,
        // but the list still redraws.
        boolean changed = checked ? checkedKeys.add(key) : checkedKeys.remove(key);
        if (changed) {
            notifyItemChecked(position, checked);
        }
        notifyDataSetChanged();
    }

    private void notifyItemChecked(int position, boolean checked) {
        if (choicesListener != null) {
            choicesListener.itemCheckedChanged(this, position, checked);
        }
    }

    /** The checked items, in list order; a new set the caller may change. */
    public Set<T> getCheckedItems() {
        Set<T> checked = new LinkedHashSet<>();
        for (T item : items) {
            if (isChecked(item)) {
                checked.add(item);
            }
        }
        return checked;
    }

    public boolean isChecked(T item) {
        return checkedKeys.contains(transformer.getKey(item));
    }

    /** Checks exactly the items of these keys; null checks none. */
    public void setCheckedKeys(Set<String> keys) {
        checkedKeys.clear();
        if (keys != null) {
            checkedKeys.addAll(keys);
        }
        listChanged();
    }

    /** Shows only the items whose label contains the text, ignoring case. */
    public void filter(String text) {
        // Empty text matches every label; items with a null label never match a filter.
        String needle = text.toLowerCase();
        shown = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            String label = transformer.getLabel(items.get(i));
            if (label != null && label.toLowerCase().contains(needle)) {
                shown.add(i);
            }
        }
        // Unlike a single check change, a filter also tells the listener the list changed.
        listChanged();
    }

    public void clearFilter() {
        showAll();
        listChanged();
    }

    private void listChanged() {
        notifyDataSetChanged();
        if (choicesListener != null) {
            choicesListener.choicesListChanged(this);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout depends only on multiple, which is fixed, so any recycled row fits.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(multiple ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, parent, false));
        int index = shown.get(position);
        T item = items.get(index);
        row.setText(transformer.getLabel(item));
        row.setChecked(isChecked(item));
        // Set anew on each bind so a recycled row acts on its current item. In single mode a tap
        // always checks; tapping the checked item keeps it checked.
        row.setOnClickListener(v -> setNonFilteredItemCheck(index, multiple ? !isChecked(item) : true));
        return row;
    }

    /** Told when items are checked or unchecked, and when the shown list or the checks are replaced. */
    public interface ChoicesListener<T> {
        /** The position is in the whole list. */
        void itemCheckedChanged(FilteredChoiceListAdapter<T> adapter, int position, boolean checked);

        void choicesListChanged(FilteredChoiceListAdapter<T> adapter);
    }

    /** Gives the label shown for an item and the key it is checked by. */
    public interface ChooseItemTransformer<T> {
        String getLabel(T item);

        Set<String> getLabels(Set<T> items);

        String getKey(T item);

        Set<String> getKeys(Set<T> items);
    }
}
