package com.solrafen.snappii.config.controls;

/**
 * A web page shown in place: a URL (a PDF through a viewer), inline HTML, or an HTML bundle
 * downloaded as a zip file.
 */
public class WebControl extends Control {

    /**
     * url, html and zipFileUrl have no default; each is null unless the config sets it.
     */
    private String url;
    private String html;
    private String codeSource;
    private String zipFileUrl;
    private String indexPath;
    /**
     * Both flags are false unless the config turns them on.
     */
    private boolean pdfViewer;
    private boolean newWebTab;

    public String getUrl() {
        return url;
    }

    public String getHtml() {
        return html;
    }

    /** "Zip file" for an HTML bundle. */
    public String getCodeSource() {
        return codeSource;
    }

    public String getZipFileUrl() {
        return zipFileUrl;
    }

    /** The start page inside the unzipped bundle. */
    public String getIndexPath() {
        return indexPath;
    }

    public boolean isPDFViewer() {
        return pdfViewer;
    }

    public boolean isNewWebTab() {
        return newWebTab;
    }
}
