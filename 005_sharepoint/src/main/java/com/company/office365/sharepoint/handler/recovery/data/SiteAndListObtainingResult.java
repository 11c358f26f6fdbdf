/*
 * Where a saved list and its site are recovered to.
 */
package com.company.office365.sharepoint.handler.recovery.data;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SiteAndListObtainingResult {

    private final ItemObtainingResult siteObtainingResult;
    private final ListObtainingResult listObtainingResult;
}
