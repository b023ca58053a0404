/*
 * Holds the config of a text input: its hint and starting text, the kind of data it takes, how it
 * scrolls and grows, where it sits on the design canvas, what it validates against and how much it
 * accepts.
 */
package com.solrafen.snappii.config.controls;

/**
 * A text field.
 */
public class TextInput extends FormInput {

    private String placeHolder;
    private String defaultValue;
    /**
     * Starts as DataType.TEXT, so a config that names no type still gets a type rather than null.
     */
    private DataType dataType = DataType.TEXT;
    private boolean scrollable;
    private boolean autoExtension;
    private float maxHeight;
    private SnappiiFrame frame;
    /**
     * Null when the config gives no instructions, so a caller must check it before asking for
     * getValidationRegex.
     */
    private Instructions instructions;
    private int maxValue;
    private boolean showSpeechToText;

    public String getPlaceHolder() {
        return placeHolder;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    /** Whether a scrollable field grows with its text. */
    public boolean getAutoExtension() {
        return autoExtension;
    }

    public float getMaxHeight() {
        return maxHeight;
    }

    public SnappiiFrame getFrame() {
        return frame;
    }

    public Instructions getInstructions() {
        return instructions;
    }

    /** The largest number, or the most characters; 0 for no limit. */
    public int getMaxValue() {
        return maxValue;
    }

    public boolean isShowSpeechToText() {
        return showSpeechToText;
    }
}
