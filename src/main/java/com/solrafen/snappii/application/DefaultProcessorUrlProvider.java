package com.solrafen.snappii.application;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;

/**
 * The processor URL of the app's settings, used while no app is loaded.
 */
public class DefaultProcessorUrlProvider implements ProcessorUrlProvider {

    /**
     * A single shared instance; it keeps no state.
     */
    private static final DefaultProcessorUrlProvider instance = new DefaultProcessorUrlProvider();

    public static DefaultProcessorUrlProvider getInstance() {
        return instance;
    }

    @Override
    public String getProcessorUrl() {
        // Read from resources on each call, so SnappiiApplication's context must be set first.
        return SnappiiApplication.getContext().getString(R.string.processor_url);
    }
}
