package com.solrafen.snappii;

import com.bumptech.glide.request.target.ViewTarget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric creates the application anew for each test in one process, while Glide lets the
 * tag id be set only before its first request: here each new application may set it again.
 */
@Implements(ViewTarget.class)
public class ShadowViewTarget {

    /**
     * Writes the static field directly, skipping Glide's check that allows the tag id to be set
     * only once.
     */
    @Implementation
    protected static void setTagId(int tagId) {
        ReflectionHelpers.setStaticField(ViewTarget.class, "tagId", tagId);
    }
}
