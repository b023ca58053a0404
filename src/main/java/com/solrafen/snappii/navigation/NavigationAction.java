package com.solrafen.snappii.navigation;

/**
 * Why a form was opened; forms opened by the actions that wait for a result hand their value back.
 */
public enum NavigationAction {
    DEFAULT,
    CHANGE_TAB,
    ADVANCED_CONTROL_ADD_OR_EDIT,
    ADVANCED_CONTROL_ENTER_DETAIL_VIEW,
    NAVIGATION_BUTTON_CLICK,
    ENTER_TABLE_ADD_FORM,
    ENTER_TABLE_EDIT_FORM,
    ENTER_TABLE_SELECTION,
    DOCUMENT_UPLOAD_PDF_EDIT,
    SELECT_ADDRESS_FROM_LIST,
    SELECT_CREDIT_CARD_FROM_LIST,
    ADD_CREDIT_CARD_FORM;

    /** True when the form opened this way returns its value to the form below it. */
    public boolean isForResult() {
        // Only these seven actions are for result. NavigationStackItem reads this once when the
        // item is created, so a new result-giving action must be added here.
        switch (this) {
            case ENTER_TABLE_ADD_FORM:
            case ENTER_TABLE_EDIT_FORM:
            case ENTER_TABLE_SELECTION:
            case DOCUMENT_UPLOAD_PDF_EDIT:
            case SELECT_ADDRESS_FROM_LIST:
            case SELECT_CREDIT_CARD_FROM_LIST:
            case ADD_CREDIT_CARD_FORM:
                return true;
            default:
                return false;
        }
    }
}
