package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.query.SelectDataQuery;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A map of the rows of a data source, a pin for each row's location; with tracking settings, a
 * map of tracked devices.
 */
public class AdvancedMapControl extends AdvancedControl {

    private String locationFieldId;
    private String pinIcon;
    private String pinIconField;
    private List<WhereItem> advancedSearchWhereItems;
    /**
     * It starts empty; with no fields, a non-blank search adds a bracket with nothing inside it.
     */
    private List<String> simpleSearchFieldIds = new ArrayList<>();
    private List<Control> annotationControls = new ArrayList<>();
    private String emptyDataMessage;
    private String updateFormControlId;
    private String addFormControlId;
    private String detailViewControlId;
    private String listRepresentationControlId;
    private boolean showShareButton;
    private boolean userHasAddPermission;
    private boolean userHasUpdatePermission;
    private boolean userHasDeletePermission;
    private boolean allowChangeToOwner;
    /**
     * Callers must check for null before reading tracking options.
     */
    private TrackingSettings trackingSettings;

    public String getLocationFieldId() {
        return locationFieldId;
    }

    /** The image of every pin; null to take it from getPinIconField. */
    public String getPinIcon() {
        return pinIcon;
    }

    public String getPinIconField() {
        return pinIconField;
    }

    /** The area searches drawn on the map; null when there are none. */
    public List<WhereItem> getAdvancedSearchWhereItems() {
        return advancedSearchWhereItems;
    }

    /** The controls of the popup shown for a pin. */
    public List<Control> getAnnotationControls() {
        return annotationControls;
    }

    public String getEmptyDataMessage() {
        return emptyDataMessage;
    }

    /** Gives the query this map's filter, in place of the clauses it had. */
    public void assignSearchFilter(SelectDataQuery query) {
        // The clauses are copied into a new list, so the clauses that getSimpleSearchQuery adds
        // never change the map's own filter.
        query.setWhereItems(new ArrayList<>(getServerSearchOptions().getWhereItems()));
        query.setRequestParams(getServerSearchOptions().requestParams);
    }

    /**
     * Gives the query this map's filter and, for a non-blank text, a bracket of clauses that
     * match rows whose simple-search fields contain it.
     */
    public SelectDataQuery getSimpleSearchQuery(String text, SelectDataQuery query) {
        // The query's clauses are always reset first, so clauses from an earlier search do not
        // pile up.
        assignSearchFilter(query);
        if (StringUtils.isNotBlank(text)) {
            List<WhereItem> whereItems = query.getWhereItems();
            // The bracket joins the filter with AND while the clauses inside use OR. For example,
            // with filter status=open, fields name and city, and text "cafe", the query becomes
            // status=open AND (name contains cafe OR city contains cafe).
            whereItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
            // The order of the simple-search fields sets the order of the OR clauses.
            for (String fieldId : simpleSearchFieldIds) {
                // The first clause has no earlier clause in the bracket, so its OR ties it to
                // nothing.
                whereItems.add(new WhereItem(new DataField(fieldId), AdvancedSearchCondition.CONTAINS, text, "OR"));
            }
            whereItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
        }
        return query;
    }

    public String getUpdateFormControlId() {
        return updateFormControlId;
    }

    public String getAddFormControlId() {
        return addFormControlId;
    }

    public String getDetailViewControlId() {
        return detailViewControlId;
    }

    /** The list that shows the same rows as this map. */
    public String getListRepresentationControlId() {
        return listRepresentationControlId;
    }

    public boolean isShowShareButton() {
        return showShareButton;
    }

    public boolean isUserHasAddPermission() {
        return userHasAddPermission;
    }

    public boolean isUserHasUpdatePermission() {
        return userHasUpdatePermission;
    }

    public boolean isUserHasDeletePermission() {
        return userHasDeletePermission;
    }

    /** Whether users may change and delete the rows they own. */
    public boolean isAllowChangeToOwner() {
        return allowChangeToOwner;
    }

    /** Null unless this is a geotracking map. */
    public TrackingSettings getTrackingSettings() {
        return trackingSettings;
    }

    @Override
    protected void addChildControls(List<Control> children) {
        // Annotation popup controls count as children, so id lookups reach them.
        super.addChildControls(children);
        children.addAll(annotationControls);
    }
}
