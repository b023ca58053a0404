package com.solrafen.snappii.database.relationship;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;

/**
 * Finds the relationships that the config defines between data sources.
 */
public final class RelationshipUtils {

    private RelationshipUtils() {
    }

    /** The relationship whose child is childDataSourceId and parent parentDataSourceId, or null. */
    public static Relationship getCommonRelationship(int childDataSourceId, int parentDataSourceId) {
        Config config = SnappiiApplication.getConfig();
        // With no loaded config there is no relationship, so selects ignore the parent.
        if (config == null) {
            return null;
        }
        // Argument order matters, child first. If the config defines more than one matching
        // relationship, the first one wins.
        for (Relationship relationship : config.getRelationships()) {
            if (relationship.getChildDataSourceId() == childDataSourceId
                    && relationship.getParentDataSourceId() == parentDataSourceId) {
                return relationship;
            }
        }
        return null;
    }
}
