package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One control of the app definition: a form, an input, a button, a list... Its "type" in the
 * config picks its class (see ControlTypeAdapterFactory).
 */
public class Control {

    private String type;
    private String controlId;
    private String name;
    private String title;
    /**
     * It is NORMAL when the config omits the control type.
     */
    private ControlType controlType = ControlType.NORMAL;
    private String linkedControlId;
    /**
     * It starts empty so that addChildControls can walk the pages without a null check.
     */
    private List<SnappiiPage> pages = new ArrayList<>();
    private Control wrappedControl;
    private boolean sharingEnabled;
    private AdSettings adSettings;
    private String customFontName;
    private String customFontStyle;
    /** Formulas (see formulas.FormulasEngine), null for none: value, default, enabled, shown. */
    private String formula;
    private String defaultValueFormula;
    private String enableFormula;
    private String visibleFormula;

    /** The control's type in the config ("text", "form", "map"...). */
    public String getType() {
        return type;
    }

    public String getControlId() {
        return controlId;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public ControlType getControlType() {
        return controlType;
    }

    /** Whether this control only wraps another, which is the one shown. */
    public boolean isControlContainer() {
        // Wrapping depends only on a wrapped control being present, not on the type.
        return wrappedControl != null;
    }

    public Control getWrappedControl() {
        return wrappedControl;
    }

    /** The control whose value this one shows. */
    public String getLinkedControlId() {
        return linkedControlId;
    }

    public List<SnappiiPage> getPages() {
        return pages;
    }

    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public String getCustomFontName() {
        return customFontName;
    }

    public String getCustomFontStyle() {
        return customFontStyle;
    }

    /** The formula that gives the control's value. */
    public String getFormula() {
        return formula;
    }

    /** The formula that gives the control's value while the user has not changed it. */
    public String getDefaultValueFormula() {
        return defaultValueFormula;
    }

    /** The formula that says whether the control is enabled. */
    public String getEnableFormula() {
        return enableFormula;
    }

    /** The formula that says whether the control is shown. */
    public String getVisibleFormula() {
        return visibleFormula;
    }

    /** The control of this id nested anywhere in this one, or null. */
    public Control getControlByControlId(String controlId) {
        List<Control> children = new ArrayList<>();
        // The search is depth first: a child's whole subtree is searched before its next sibling,
        // and the first match wins.
        addChildControls(children);
        for (Control child : children) {
            // The argument must not be null, or this throws; children with a null id simply don't
            // match.
            if (controlId.equals(child.getControlId())) {
                return child;
            }
            Control found = child.getControlByControlId(controlId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Puts this control and every control nested in it into the map, by id. */
    public void collectControls(Map<String, Control> controlsById) {
        // A control is put before its children, so when ids repeat, the control visited last wins
        // the entry.
        controlsById.put(controlId, this);
        List<Control> children = new ArrayList<>();
        addChildControls(children);
        for (Control child : children) {
            child.collectControls(controlsById);
        }
    }

    /** Adds the controls directly nested in this one. */
    protected void addChildControls(List<Control> children) {
        // Page controls come before the wrapped control, which sets the order of id lookups and
        // collection.
        for (SnappiiPage page : pages) {
            children.addAll(page.getControls());
        }
        if (wrappedControl != null) {
            children.add(wrappedControl);
        }
    }

    @Override
    public String toString() {
        // This gives the runtime class and the id, for example "TextInput{c12}".
        return getClass().getSimpleName() + "{" + controlId + "}";
    }
}
