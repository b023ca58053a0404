package com.solrafen.snappii.utils.filter;

import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.ServerSearchOptions;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.formulas.ControlValueFormulasManager;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SFormValue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Queries of server-filtered controls. A filter's where-clause values and request parameters may
 * name form fields as variables, written {@code [controlId]} as in formulas; they take the text of
 * those fields in the form whose formulas run under the given key (see
 * ControlValueFormulasManager.getFormValue; null is the form shown last).
 */
public final class QueryUtils {

    /**
     * A variable is '[', one or more characters other than ']', then ']'; group 1 is the name,
     * e.g. "[city]" gives "city". Brackets do not nest.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\[([^\\]]+)\\]");

    private QueryUtils() {
    }

    /** The query of the control's data source with its filter's variables filled in. */
    public static SelectDataQuery createQueryForControl(TableSelectionControl control, String filterKey) {
        ServerSearchConditions conditions = replaceVariables(control.getServerSearchOptions(), filterKey);
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(control.getDataSourceId());
        query.setWhereItems(conditions.whereItems);
        query.setRequestParams(conditions.requestParams);
        return query;
    }

    /** True when every variable of the filter has a value in the keyed form. */
    public static boolean isFilterReady(ServerSearchOptions options, String key) {
        SFormValue form = ControlValueFormulasManager.getFormValue(key);
        for (String variable : options.getVariables()) {
            // A field with no value or empty text makes the filter not ready. A missing form does
            // too, unless the filter has no variables.
            if (form == null || ControlValueFormulasManager.textOf(form.getValueByControlId(variable)).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The filter's where clauses and request parameters with the keyed form's values put in. */
    public static ServerSearchConditions replaceVariables(ServerSearchOptions options, String key) {
        SFormValue form = ControlValueFormulasManager.getFormValue(key);
        ServerSearchConditions conditions = new ServerSearchConditions();
        for (WhereItem item : options.getWhereItems()) {
            // New items are built instead of editing the options' own, so the variables are still
            // there for the next run.
            WhereItem replaced = new WhereItem(item.getFieldId() != null ? new DataField(item.getFieldId()) : null,
                    item.getCondition(), replace(item.getValue(), form), item.getJoin());
            for (Map.Entry<String, String> queryVar : item.getQueryVars().entrySet()) {
                replaced.getQueryVars().put(queryVar.getKey(), replace(queryVar.getValue(), form));
            }
            conditions.whereItems.add(replaced);
        }
        for (Map.Entry<String, String> param : options.requestParams.entrySet()) {
            conditions.requestParams.put(param.getKey(), replace(param.getValue(), form));
        }
        return conditions;
    }

    /**
     * E.g. "zip = [zip]" with the field zip holding "12345" gives "zip = 12345". A null text stays
     * null.
     */
    private static String replace(String text, SFormValue form) {
        if (text == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // Without a form every variable becomes "". The name is trimmed: "[ city ]" reads the
            // field "city".
            String value = form == null ? ""
                    : ControlValueFormulasManager.textOf(form.getValueByControlId(matcher.group(1).trim()));
            // quoteReplacement keeps a '$' or '\' in the field text literal instead of it being
            // read as a group reference; "$5" stays "$5".
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
