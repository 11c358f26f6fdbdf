/*
 * The Graph fields a SharePoint gate selects ($select) and expands ($expand); the gate's kind
 * fills them in initSelectFieldSet and initExpandFieldSet.
 */
package com.company.office365.sharepoint.gate;

import java.util.Set;

public interface SharePointFieldSetGate {

    Set<String> getSelectFieldSet();

    Set<String> getExpandFieldSet();

    void addFieldToSelectFieldSet(String field);

    void addFieldToExpandFieldSet(String field);

    default void initSelectFieldSet() {
    }

    default void initExpandFieldSet() {
    }
}
