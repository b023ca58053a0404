package com.solrafen.snappii.ui.view;

/**
 * A report generated from a submitted form: its format, form, name and, once complete, its URL.
 */
public class SharedReport {

    /** Report formats: the content type stored and the title shown. */
    public enum Type {
        PDF("application/pdf", "PDF"),
        XLS("application/vnd.ms-excel", "Excel"),
        INVALID("", "Invalid");

        private final String value;
        private final String title;

        Type(String value, String title) {
            this.value = value;
            this.title = title;
        }

        public String getValue() {
            return value;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Plain public fields with no checks: type and url stay null and reportId 0 until they are
     * set.
     */
    public Type type;
    public String formId;
    public String name;
    public boolean isComplete;
    public int reportId;
    public String url;
}
