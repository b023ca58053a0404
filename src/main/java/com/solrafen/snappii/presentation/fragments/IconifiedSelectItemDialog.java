/*
 * Shows a single-choice list and reports the tapped position to the hosting activity. Each row has
 * a title and an icon drawn inside a colored circle. Builder checks that titles and icons are both
 * set and equally long, then packs them, together with the title, colors and cancel flag, into the
 * fragment arguments. onCreateDialog reads those arguments back, so a recreated fragment rebuilds
 * the same list, and ItemsAdapter decorates each default row. A tap goes through
 * onItemChosenSelected to the activity, which must implement ItemChoosingListener.
 */
package com.solrafen.snappii.presentation.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.presentation.ColoredCircleDrawable;

import java.util.ArrayList;

public class IconifiedSelectItemDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle startArguments = getArguments();
        // The dialog can only be built from Builder-supplied arguments; an instance created
        // without them fails here.
        if (startArguments == null) {
            throw new IllegalArgumentException("Start arguments must be specified");
        }

        ArrayList<String> items = startArguments.getStringArrayList("ITEM_TITLES");
        ArrayList<Integer> icons = startArguments.getIntegerArrayList("ITEM_ICONS");
        // The defaults of 0 for the background and white for the icon color apply only when a key
        // is absent; Builder always writes both keys.
        @ColorInt int iconBackground = startArguments.getInt("ITEM_ICON_BACKGROUND", 0);
        @ColorInt int iconColor = startArguments.getInt("ITEM_ICON_COLOR", Color.WHITE);
        String dialogTitle = startArguments.getString("DIALOG_TITLE");
        // The flag is applied to the fragment here and to the built AlertDialog below.
        boolean cancellable = startArguments.getBoolean("cancelable", false);
        setCancelable(cancellable);

        return new AlertDialog.Builder(getActivity())
                .setTitle(dialogTitle)
                .setAdapter(new ItemsAdapter(getActivity(), iconColor, iconBackground, icons, items), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row position, which matches the index into the titles and
                        // icons lists.
                        onItemChosenSelected(which);
                    }
                })
                .setCancelable(cancellable)
                .create();
    }

    /**
     * The listener is looked up from the current activity at tap time rather than stored, so it
     * follows the activity if the activity is recreated; a host without the interface makes the
     * tap throw ClassCastException.
     */
    private void onItemChosenSelected(int index) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ItemChoosingListener) {
            ((ItemChoosingListener) activity).onItemChosen(index);
        } else {
            throw new ClassCastException("Activity must implement ItemChoosingListenr");
        }
    }

    public interface ItemChoosingListener {
        void onItemChosen(int index);
    }

    /**
     * Title defaults to an empty string and cancellable to false, while items and icons have no
     * default and must be set before build.
     */
    public static class Builder {
        private String title = "";
        private ArrayList<String> items;
        private ArrayList<Integer> icons;
        private int iconColor;
        private int iconBackgroundColor;
        private boolean cancellable = false;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setItems(ArrayList<String> items) {
            this.items = items;
            return this;
        }

        public Builder setIcons(ArrayList<Integer> icons) {
            this.icons = icons;
            return this;
        }

        public Builder setIconBackground(@ColorInt int color) {
            iconBackgroundColor = color;
            return this;
        }

        public Builder setCancelable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        /**
         * For example, two titles with two icon resources pass, but two titles with one icon throw
         * before any fragment is created.
         */
        public DialogFragment build() {
            if (items == null) {
                throw new IllegalStateException("Items must be specified");
            }
            if (icons == null) {
                throw new IllegalStateException("Icons must be specified");
            }
            if (icons.size() != items.size()) {
                throw new IllegalStateException("Size of icons and items arrays must be equal");
            }

            IconifiedSelectItemDialog dialog = new IconifiedSelectItemDialog();
            Bundle arguments = new Bundle();
            // These keys must match the ones read in onCreateDialog.
            arguments.putStringArrayList("ITEM_TITLES", items);
            arguments.putIntegerArrayList("ITEM_ICONS", icons);
            arguments.putInt("ITEM_ICON_BACKGROUND", iconBackgroundColor);
            arguments.putInt("ITEM_ICON_COLOR", iconColor);
            arguments.putString("DIALOG_TITLE", title);
            arguments.putBoolean("cancelable", cancellable);

            dialog.setArguments(arguments);
            return dialog;
        }

    }

    /**
     * Icons are matched to rows by position, relying on the equal list sizes that Builder
     * enforces.
     */
    private class ItemsAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final ArrayList<String> titles;
        private ArrayList<Integer> icons;
        private final int iconColor;
        private int iconBackground;

        public ItemsAdapter(Context context, @ColorInt int iconColor, @ColorInt int iconBackground, ArrayList<Integer> icons, ArrayList<String> titles) {
            super(context, android.R.layout.select_dialog_item, titles);
            this.context = context;
            this.iconColor = iconColor;
            this.iconBackground = iconBackground;
            this.icons = icons;
            this.titles = titles;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Reuses the default select_dialog_item row, which is cast to a TextView below, and
            // only adds a left compound drawable to it.
            View view = super.getView(position, convertView, parent);
            Integer icon = icons.get(position);

            Context context = view.getContext();
            // Wrapping through DrawableCompat lets the optional tint below apply.
            Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, icon != null ? icon : 0));

            // A color of 0 leaves the icon untinted.
            if (iconColor != 0) {
                DrawableCompat.setTint(drawable, iconColor);
            }

            ColoredCircleDrawable coloredDrawable = new ColoredCircleDrawable(iconBackground, drawable);
            Resources resources = context.getResources();
            // Both values are pixel offsets from dimension resources, so the circle is a
            // size-by-size square with the icon inset by padding.
            int size = resources.getDimensionPixelOffset(R.dimen.dialog_icon_size);
            int padding = resources.getDimensionPixelOffset(R.dimen.dialog_icon_inner_padding);
            // Bounds must be set here because setCompoundDrawables, unlike its intrinsic-bounds
            // variant, draws each drawable at the bounds it already has.
            coloredDrawable.setBounds(0, 0, size, size);
            coloredDrawable.setInnerPadding(padding);

            TextView textView = (TextView)view;
            textView.setCompoundDrawables(coloredDrawable, null, null, null);
            textView.setCompoundDrawablePadding(resources.getDimensionPixelOffset(R.dimen.dialog_icon_padding));
            return view;
        }
    }
}
