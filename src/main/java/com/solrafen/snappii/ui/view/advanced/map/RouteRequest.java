package com.solrafen.snappii.ui.view.advanced.map;

/**
 * The routes of some geotracking sessions, kept in a DynamoDB table.
 */
public class RouteRequest {

    private final String tableName;
    private final Iterable<String> sessionIds;

    public RouteRequest(String tableName, Iterable<String> sessionIds) {
        this.tableName = tableName;
        this.sessionIds = sessionIds;
    }

    public String getTableName() {
        return tableName;
    }

    public Iterable<String> getSessionIds() {
        return sessionIds;
    }
}
