package com.solrafen.snappii.application.live;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ProcessorUrlProvider;

/**
 * The processor URL of the live app: the processor_url setting.
 */
public class LiveProcessorUrlProvider implements ProcessorUrlProvider {

    @Override
    public String getProcessorUrl() {
        // Uses the same resource as DefaultProcessorUrlProvider, so both give the same URL.
        return SnappiiApplication.getContext().getString(R.string.processor_url);
    }
}
