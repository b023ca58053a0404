/*
 * Shows one tab as an inflated layout with an icon, a label and a badge, filled once from the
 * Tab's data during construction. A real change of the selected state passes the icon and that
 * state's top padding to Utils.moveUpView, and passes the label's two text sizes to
 * Utils.changeTextSize. Setting a state the view already has does neither. onLayout runs the
 * normal FrameLayout layout first and then moves a visible badge so that it overlaps the icon's
 * top-right corner.
 */
package com.solrafen.snappii.ui.applayouts.BottomNavigationBar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.snappii.construction_photos_app.R;

final class FixedTabView extends FrameLayout {

    private TextView labelView;
    private ImageView iconView;
    private TextView badge;
    private final BottomNavigationBar.Tab tab;

    /**
     * Top padding handed to moveUpView when the tab is selected; the unselected value is zero.
     */
    private final int paddingTopActive;
    private final int paddingTopInActive;

    private final int textSizeActive;
    private final int textSizeInActive;

    private final int badgeOffsetLeft;
    private final int badgeOffsetTop;

    FixedTabView(Context context, BottomNavigationBar.Tab tab) {
        super(context);

        this.tab = tab;

        Resources r = getResources();
        paddingTopActive = r.getDimensionPixelSize(R.dimen.nav_bottom_fixed_height_top_padding_inactive);
        paddingTopInActive = 0;

        textSizeActive = r.getDimensionPixelSize(R.dimen.nav_bottom_fixed_label_active);
        textSizeInActive = r.getDimensionPixelSize(R.dimen.nav_bottom_fixed_label_inactive);

        // 8 dp converted to pixels for the current display, for example 16 px at density 2.
        badgeOffsetLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        badgeOffsetTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attaching the inflated layout to this view makes its children findable by id below; init
        // uses those views, so it must run after these lookups.
        inflater.inflate(R.layout.navigation_bottom_fixed_item, this, true);
        labelView = findViewById(R.id.fixed_bottom_navigation_title);
        iconView = findViewById(R.id.fixed_bottom_navigation_icon);
        badge = findViewById(R.id.fixed_bottom_navigation_badge);

        init();
    }

    @Override
    public void setSelected(boolean isSelected) {
        // Computed before super.setSelected changes the state, so setting the same value twice
        // runs no transition. This lets BottomNavigationBar set every view on each selection
        // without repeating the effect on the view that is already selected.
        final boolean changed = isSelected() != isSelected;

        super.setSelected(isSelected);

        if(changed) {
            if (isSelected) {
                select();
            } else {
                unSelect();
            }
        }
    }

    private void select() {
        // select and unSelect pass the same two text sizes, in opposite order.
        Utils.moveUpView(iconView, paddingTopActive);
        Utils.changeTextSize(labelView, textSizeInActive, textSizeActive);
    }

    private void unSelect() {
        Utils.moveUpView(iconView, paddingTopInActive);
        Utils.changeTextSize(labelView, textSizeActive, textSizeInActive);
    }

    /**
     * Each value is applied only when the tab has one, so the inflated layout's defaults stay for
     * the rest. The background comes from Tab.getBackgroundDrawable, which builds a new drawable
     * on each call.
     */
    final void init() {
        setIcon(tab.getIcon());
        if (tab.getTitle() != null) {
            labelView.setText(tab.getTitle());
        }

        if (tab.getTextColors() != null) {
            labelView.setTextColor(tab.getTextColors());
        }

        if (tab.getTypeface() != null) {
            labelView.setTypeface(tab.getTypeface());
        }

        if (tab.getTextColors() != null) {
            labelView.setTextColor(tab.getTextColors());
        }

        if (tab.getIcon() != null) {
            setIcon(tab.getIcon());
        }

        if (tab.getBadge() != null) {
            setBadge(tab.getBadge());
        }

        if (tab.getBackgroundDrawable() != null) {
            setBackgroundIcon(tab.getBackgroundDrawable());
        }
    }

    public void setBadge (Integer count) {
        // Counts above 999 show as 999+, and zero or negative counts hide the badge and clear its
        // text. The Integer is unboxed here, and init calls this only with a non-null badge.
        if (count > 0) {
            if (count > 999) {
                badge.setText("999+");
            } else {
                badge.setText(String.valueOf(count));
            }
            badge.setVisibility(VISIBLE);
        } else {
            badge.setVisibility(GONE);
            badge.setText("");
        }
    }

    private void setIcon(Drawable icon) {
        if (icon == null) {
            return;
        }
        Drawable.ConstantState state = icon.getConstantState();
        // When the icon has a constant state, a new drawable built from it is tinted, so the
        // caller's drawable object is not tinted; otherwise the given drawable itself is wrapped
        // and tinted.
        icon = DrawableCompat.wrap(state != null ? state.newDrawable(getResources()) : icon);

        DrawableCompat.setTintList(icon, tab.getIconTintList());

        iconView.setImageDrawable(icon);
    }

    private void setBackgroundIcon(Drawable icon) {
        // setBackground exists only from Jelly Bean on, so older versions use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(icon);
        } else {
            setBackground(icon);
        }
    }

    public BottomNavigationBar.Tab getTab() {
        return tab;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Placed after the normal layout so it overrides it. The badge, at its own measured size,
        // overlaps the icon's top-right corner. Example: icon right 100, top 20 and offset 16 give badge left 84, top
        // 4.
        if(badge.getVisibility() == VISIBLE) {
            int badgeLeft = iconView.getRight() - badgeOffsetLeft;
            int badgeTop = iconView.getTop() - badgeOffsetTop;
            int badgeRight = badgeLeft + badge.getMeasuredWidth();
            int badgeBottom = badgeTop + badge.getMeasuredHeight();

            badge.layout(badgeLeft, badgeTop, badgeRight, badgeBottom);
        }
    }
}
