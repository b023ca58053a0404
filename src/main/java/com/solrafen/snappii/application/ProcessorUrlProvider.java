package com.solrafen.snappii.application;

/**
 * Gives the base URL of the API processor.
 */
public interface ProcessorUrlProvider {
    /**
     * Both providers shown here read the processor_url string resource.
     */
    String getProcessorUrl();
}
