package com.solrafen.snappii.config.controls;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A postal address of a business.
 */
public class Address {

    private String street;
    private String city;
    private String state;
    private String zip;
    private String country;

    /** The parts that are set, on one line: "1 Main St, Springfield, IL 62701, US". */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        // State and zip share one part: state "IL" with no zip gives "IL". trimToNull drops the
        // part when both are absent.
        for (String part : new String[]{street, city, StringUtils.trimToNull(StringUtils.defaultString(state) + " " + StringUtils.defaultString(zip)), country}) {
            if (StringUtils.isNotBlank(part)) {
                // Each part is trimmed, so stray spaces do not reach the joined text.
                parts.add(part.trim());
            }
        }
        return StringUtils.join(parts, ", ");
    }
}
