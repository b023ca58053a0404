package com.solrafen.snappii.ui.view.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListSubViewBase;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedRefreshableGallery;
import com.solrafen.snappii.ui.view.advanced.list.view.SSubViewRefreshDecorator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LISTMAP-1: pulling the gallery down refreshes it once until its data arrives. */
@RunWith(RobolectricTestRunner.class)
public class RefreshableGalleryTest {

    private ListTestApp app;

    /** A gallery whose refresh starts a load that the test finishes. */
    static class Gallery extends SAdvancedRefreshableGallery {
        int refreshes;

        Gallery(Context context) {
            super(context);
        }

        SSubViewRefreshDecorator wrap(SAdvancedListSubViewBase body) {
            return getSubViewWrapper(body);
        }

        @Override
        public void refresh() {
            refreshes++;
            showLoading();
        }
    }

    @Before
    public void setUp() throws Exception {
        app = new ListTestApp();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void pullRefreshesWithoutTheSpinnerUntilDataCloses() {
        ListHostActivity host = ListTestApp.host();
        Gallery gallery = new Gallery(host);
        SAdvancedListSubViewBase body = new SAdvancedListSubViewBase(host, new LinearLayoutManager(host));
        SSubViewRefreshDecorator wrapper = gallery.wrap(body);
        gallery.addView(wrapper);
        host.show(gallery);

        assertSame(body, ((android.view.ViewGroup) wrapper.findViewById(R.id.gallery_surface)).getChildAt(0));
        assertFalse(gallery.shouldDenySwipe(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0)));

        gallery.onOpen(wrapper);
        assertEquals(1, gallery.refreshes);
        assertFalse(wrapper.isSwipeEnabled());
        assertFalse(gallery.isProgressShown());

        gallery.onDataLoaded();
        gallery.onClose(wrapper);
        assertTrue(wrapper.isSwipeEnabled());
        gallery.refresh();
        assertTrue(gallery.isProgressShown());
    }
}
