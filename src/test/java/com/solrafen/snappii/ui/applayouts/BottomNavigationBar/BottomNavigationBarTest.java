/*
 * Robolectric tests for the bottom navigation bar. Each test builds a bar with titled tabs, with
 * the first tab added as selected, and records every listener callback as a text event. It then
 * measures and lays the bar out at 300 by 200 so that child geometry can be read back. The tests
 * take the tab row as the bar's last child and check tab positions, the order of selection
 * callbacks on clicks, and that a badge is laid out at its measured size.
 */
package com.solrafen.snappii.ui.applayouts.BottomNavigationBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BottomNavigationBarTest {

    /**
     * Listener callbacks as "selected", "unselected" or "reselected" plus the tab title, in call
     * order. JUnit makes a new test instance per test, so the list starts empty each time.
     */
    private final List<String> events = new ArrayList<>();

    private BottomNavigationBar bar(int tabCount) {
        BottomNavigationBar bar = new BottomNavigationBar(RuntimeEnvironment.getApplication());
        for (int i = 0; i < tabCount; i++) {
            // Only tab 0 is added as selected. The listener is attached after all tabs are added,
            // so no callbacks from this setup reach events.
            bar.addTab(bar.newTab().setTitle("Tab " + i), i == 0);
        }
        bar.setOnTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            public void onTabSelected(BottomNavigationBar.Tab tab) { events.add("selected " + tab.getTitle()); }
            public void onTabUnselected(BottomNavigationBar.Tab tab) { events.add("unselected " + tab.getTitle()); }
            public void onTabReselected(BottomNavigationBar.Tab tab) { events.add("reselected " + tab.getTitle()); }
        });
        // Exact specs fix the bar at 300 pixels wide. With three tabs each gets 300 / 3 = 100
        // pixels, which the first test checks.
        bar.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 300, 200);
        return bar;
    }

    @Test
    public void tabsShareTheBarAtEqualWidthsInsideTheirRow() {
        // The tab row is the bar's last child. Tab i must start at 100 * i, for example tab 2 at
        // 200, and sit at the row's top.
        ViewGroup row = (ViewGroup) bar(3).getChildAt(bar(3).getChildCount() - 1);
        for (int i = 0; i < 3; i++) {
            View tab = row.getChildAt(i);
            assertEquals(100 * i, tab.getLeft());
            assertEquals(100, tab.getWidth());
            assertEquals(0, tab.getTop());
        }
    }

    @Test
    public void tappingATabMovesTheSelectionAndTellsTheListener() {
        BottomNavigationBar bar = bar(2);
        ViewGroup row = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
        // The first click moves the selection from tab 0 to tab 1, giving "unselected" then
        // "selected". The second click on the already selected tab gives only "reselected".
        row.getChildAt(1).performClick();
        row.getChildAt(1).performClick();
        assertEquals(List.of("unselected Tab 0", "selected Tab 1", "reselected Tab 1"), events);
        assertEquals(1, bar.getSelectedTabPosition());
        assertFalse(row.getChildAt(0).isSelected());
        assertTrue(row.getChildAt(1).isSelected());
    }

    @Test
    public void aTabAddedAsSelectedTakesTheSelectionAndABadgeKeepsItsOwnSize() {
        BottomNavigationBar bar = bar(2);
        // Adding with the selected flag true moves the selection off tab 0 and onto this third
        // tab, at index 2.
        bar.addTab(bar.newTab().setTitle("Tab 2"), true);
        ViewGroup row = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
        assertFalse(row.getChildAt(0).isSelected());
        assertTrue(row.getChildAt(2).isSelected());

        FixedTabView tab = (FixedTabView) row.getChildAt(0);
        // The bar is measured and laid out again after the badge is set, so the badge gets bounds.
        // Its laid-out size must equal its measured size.
        tab.setBadge(1500);
        bar.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 300, 200);
        View badge = tab.findViewById(com.snappii.construction_photos_app.R.id.fixed_bottom_navigation_badge);
        assertEquals(badge.getMeasuredWidth(), badge.getWidth());
        assertEquals(badge.getMeasuredHeight(), badge.getHeight());
    }
}
