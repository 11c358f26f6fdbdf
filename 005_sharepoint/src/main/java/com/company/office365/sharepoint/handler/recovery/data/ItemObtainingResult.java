/*
 * Where a saved item (site or list) is recovered to: its source id, the id of the live target
 * item, the target's names and URL, and whether the target was created for the recovery.
 */
package com.company.office365.sharepoint.handler.recovery.data;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ItemObtainingResult {

    private final String sourceItemId;
    private final String actualItemId;
    private final String name;
    private final String displayName;
    private final String webUrl;
    private final boolean created;
}
