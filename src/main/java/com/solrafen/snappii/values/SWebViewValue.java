package com.solrafen.snappii.values;

/**
 * What a web control shows: a URL, inline HTML, or an HTML bundle downloaded as a zip file.
 */
public class SWebViewValue extends SValue {

    /**
     * Nothing here checks which of URL, inline HTML or zip bundle applies; every field starts as
     * null or false and the setters accept any value, null included.
     */
    private String url;
    private String html;
    private String codeSource;
    private String zipFileUrl;
    /**
     * Read together with zipFileUrl: it names the page to open once that bundle is unzipped.
     */
    private String indexPath;
    private boolean pdfViewer;
    private boolean newWebTab;

    public SWebViewValue(String controlId) {
        super(controlId);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    /** "Zip file" for an HTML bundle. */
    public String getCodeSource() {
        return codeSource;
    }

    public void setCodeSource(String codeSource) {
        this.codeSource = codeSource;
    }

    public String getZipFileUrl() {
        return zipFileUrl;
    }

    public void setZipFileUrl(String zipFileUrl) {
        this.zipFileUrl = zipFileUrl;
    }

    /** The start page inside the unzipped bundle. */
    public String getIndexPath() {
        return indexPath;
    }

    public void setIndexPath(String indexPath) {
        this.indexPath = indexPath;
    }

    /** True when the URL is a PDF shown through a viewer. */
    public boolean isPDFViewer() {
        return pdfViewer;
    }

    public void setPDFViewer(boolean pdfViewer) {
        this.pdfViewer = pdfViewer;
    }

    /** True when links leave the web view for a browser tab. */
    public boolean isNewWebTab() {
        return newWebTab;
    }

    public void setNewWebTab(boolean newWebTab) {
        this.newWebTab = newWebTab;
    }
}
