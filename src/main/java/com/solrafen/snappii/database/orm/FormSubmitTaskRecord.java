package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One form submission waiting in the offline queue until it can be sent.
 */
@DatabaseTable(tableName = "form_submit_tasks")
public class FormSubmitTaskRecord {

    /** The report format the user picked for the submission. */
    public enum UserChosenReportType {
        /**
         * These numbers are what the database stores; changing one changes what saved tasks read
         * back as.
         */
        DEFAULT(0),
        EXCEL(1),
        PDF(2),
        BOTH(3);

        private final int value;

        UserChosenReportType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The type with this value; DEFAULT for any other value. */
        public static UserChosenReportType fromValue(int value) {
            for (UserChosenReportType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            // An unknown stored number reads as DEFAULT rather than failing.
            return DEFAULT;
        }
    }

    /**
     * Set by the database when the task is created; 0 before that.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String formId;
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String formValueJson;
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String actionsJson;
    /**
     * Stored as one serialized value, so the field's type must stay Serializable, as ArrayList and
     * File are.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<File> files = new ArrayList<>();
    /**
     * Kept as the enum's number, so renaming or reordering the constants does not change saved
     * tasks.
     */
    @DatabaseField
    private int reportType;
    @DatabaseField
    private long createdAt;

    public FormSubmitTaskRecord() {
    }

    public FormSubmitTaskRecord(String formId, String formValueJson, String actionsJson, Collection<File> files,
                                UserChosenReportType reportType, long createdAt) {
        this.formId = formId;
        this.formValueJson = formValueJson;
        this.actionsJson = actionsJson;
        // The given files are copied into this record's own list; a null collection throws.
        this.files.addAll(files);
        this.reportType = reportType.getValue();
        this.createdAt = createdAt;
    }

    public int getId() {
        return id;
    }

    public String getFormId() {
        return formId;
    }

    /** The submitted form's values, as JSON. */
    public String getFormValueJson() {
        return formValueJson;
    }

    /** The form actions to run, as JSON. */
    public String getActionsJson() {
        return actionsJson;
    }

    /** The files the values name, sent along. */
    public List<File> getFiles() {
        // The live list, not a copy.
        return files;
    }

    public UserChosenReportType getReportType() {
        return UserChosenReportType.fromValue(reportType);
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
