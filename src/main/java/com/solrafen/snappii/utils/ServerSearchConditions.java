package com.solrafen.snappii.utils;

import com.solrafen.snappii.config.WhereItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A server filter with its variables replaced by the values of the form's fields.
 */
public class ServerSearchConditions {

    /**
     * Both start empty and are filled by QueryUtils.replaceVariables; callers read and change them
     * directly.
     */
    public List<WhereItem> whereItems = new ArrayList<>();
    public Map<String, String> requestParams = new HashMap<>();
}
