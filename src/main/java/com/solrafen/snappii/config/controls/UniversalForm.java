package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FormAction;

import java.util.ArrayList;
import java.util.List;

/**
 * A form: pages of controls that the user fills in and submits, running its actions.
 */
public class UniversalForm extends Control {

    /** 16 in getSubmitButtonType: the button submits the form. */
    public static final int SUBMIT_BUTTON = 16;
    /** 32 in getSubmitButtonType: the button saves the form. */
    public static final int SAVE_BUTTON = 32;

    /** What the form does once submitted. */
    public enum ActionAfterSubmit {
        CLOSE,
        CLEAR,
        RESET
    }

    /** When the report of a submission is shared. */
    public enum FormReportSharingMode {
        ALWAYS,
        /** When the boolean input named by getBooleanInputForChoiceId is on. */
        BY_INPUT_CHOICE
    }

    /** How the form is laid out. */
    public enum FrameType {
        FULL_SCREEN_VIEW,
        FRAMED_VIEW
    }

    /**
     * Starts empty rather than null.
     */
    private List<FormAction> actions = new ArrayList<>();
    /**
     * No default; null when the config names no action after submit.
     */
    private ActionAfterSubmit actionAfterSubmit;
    private boolean allowUserChooseFormat;
    private boolean enableFormReportSharing;
    /**
     * ALWAYS when the config sets no sharing mode.
     */
    private FormReportSharingMode formReportSharingMode = FormReportSharingMode.ALWAYS;
    private String booleanInputForChoiceId;
    private boolean showMessages;
    private String submitStartedMessage;
    /**
     * An Integer, not int, so a missing limit can stay null rather than become 0.
     */
    private Integer freeSubmissionsLimit;
    private boolean submitButtonOnEachPage;
    /**
     * FULL_SCREEN_VIEW when the config names no frame type.
     */
    private FrameType frameType = FrameType.FULL_SCREEN_VIEW;
    /**
     * Ids of data sources, matched against the int of DataSource.getId.
     */
    private List<Integer> connectedDatasources = new ArrayList<>();
    private boolean percent;
    private boolean calculator;
    private boolean showClearButton;
    private boolean showSubmitButton;
    /**
     * A form whose config names no button type gets a submit button, not a save button.
     */
    private int submitButtonType = SUBMIT_BUTTON;
    /**
     * Null unless the config gives a label.
     */
    private String submitButtonLabel;
    private boolean showResetButton;

    public List<FormAction> getActions() {
        return actions;
    }

    public ActionAfterSubmit getActionAfterSubmit() {
        return actionAfterSubmit;
    }

    /** Whether the user picks the report format (Excel, PDF or both) on submit. */
    public boolean isAllowUserChooseFormat() {
        return allowUserChooseFormat;
    }

    public boolean isEnableFormReportSharing() {
        return enableFormReportSharing;
    }

    public FormReportSharingMode getFormReportSharingMode() {
        return formReportSharingMode;
    }

    public String getBooleanInputForChoiceId() {
        return booleanInputForChoiceId;
    }

    public boolean isShowMessages() {
        return showMessages;
    }

    public String getSubmitStartedMessage() {
        return submitStartedMessage;
    }

    /** How many times a user without a subscription may submit; null for no limit. */
    public Integer getFreeSubmissionsLimit() {
        return freeSubmissionsLimit;
    }

    public boolean isSubmitButtonOnEachPage() {
        return submitButtonOnEachPage;
    }

    public FrameType getFrameType() {
        return frameType;
    }

    /** The data sources whose changes reset the form. */
    public List<Integer> getConnectedDatasources() {
        return connectedDatasources;
    }

    /** Whether the form shows how much of it is filled in. */
    public boolean isPercent() {
        return percent;
    }

    public boolean isCalculator() {
        return calculator;
    }

    public boolean isShowClearButton() {
        return showClearButton;
    }

    public boolean isShowSubmitButton() {
        return showSubmitButton;
    }

    /** SUBMIT_BUTTON or SAVE_BUTTON. */
    public int getSubmitButtonType() {
        return submitButtonType;
    }

    public String getSubmitButtonLabel() {
        return submitButtonLabel;
    }

    public boolean isShowResetButton() {
        return showResetButton;
    }
}
