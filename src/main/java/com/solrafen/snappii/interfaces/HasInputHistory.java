package com.solrafen.snappii.interfaces;

/**
 * An input that can offer what was typed into it before.
 */
public interface HasInputHistory {
    /**
     * Switches whether earlier entries are offered. isHistoryEnabled reports the current setting.
     */
    void setHistoryEnabled(boolean enabled);

    boolean isHistoryEnabled();
}
