/*
 * Where a saved list is recovered to, with the result of creating it when it was created.
 */
package com.company.office365.sharepoint.handler.recovery.data;

import lombok.Getter;

@Getter
public class ListObtainingResult extends ItemObtainingResult {

    private final ListCreatingResult listCreatingResult;

    public ListObtainingResult(String sourceItemId, String actualItemId, String name, String displayName,
                               String webUrl, boolean created, ListCreatingResult listCreatingResult) {
        super(sourceItemId, actualItemId, name, displayName, webUrl, created);
        this.listCreatingResult = listCreatingResult;
    }
}
