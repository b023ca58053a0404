package com.solrafen.snappii.config.controls;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A list of choices, fixed or from a data source, of which the user picks one or more.
 */
public class MultipleChoiceList extends FormInput {

    /** Where the choices come from. */
    public enum ChoiceListSource {
        STATIC,
        DATA_SOURCE
    }

    /** How the choice dialog looks. */
    public enum ViewMode {
        STANDARD,
        /** With a search field and the picked choices as chips. */
        EXTENDED
    }

    public enum SelectionType {
        SINGLE,
        MULTIPLE
    }

    private String placeHolder;
    /**
     * A comma and a space unless the config sets another delimiter.
     */
    private String delimiter = ", ";
    /**
     * Non-null by default, so a list without a filter gets an empty one.
     */
    private ServerSearchOptions serverFilter = new ServerSearchOptions();
    private ChoiceListSource choiceListSource = ChoiceListSource.STATIC;
    /**
     * No default: null unless the config gives these options.
     */
    private ChoiceFromDBOptions dbOptions;
    private ViewMode viewMode = ViewMode.STANDARD;
    private SelectionType selectionType = SelectionType.SINGLE;
    /**
     * Keeps the choices in config order and holds each text once; a repeated choice is dropped.
     */
    private LinkedHashSet<String> options = new LinkedHashSet<>();
    private boolean allowAddOptions;

    public String getPlaceHolder() {
        return placeHolder;
    }

    /** Separates the picked choices in the value's text. */
    public String getDelimiter() {
        return delimiter;
    }

    public ServerSearchOptions getServerFilter() {
        return serverFilter;
    }

    public ChoiceListSource getChoiceListSource() {
        return choiceListSource;
    }

    public ChoiceFromDBOptions getDbOptions() {
        return dbOptions;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public SelectionType getSelectionType() {
        return selectionType;
    }

    /** The fixed choices; the user may add to them when isAllowAddOptions. */
    public Set<String> getOptions() {
        // The live set is returned, so changes made through it change this control.
        return options;
    }

    public boolean isAllowAddOptions() {
        return allowAddOptions;
    }
}
