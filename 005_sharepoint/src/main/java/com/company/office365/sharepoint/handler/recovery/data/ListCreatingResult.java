/*
 * A list created on the target site, and the failure that made its first creation attempt fall
 * back, if any.
 */
package com.company.office365.sharepoint.handler.recovery.data;

import com.microsoft.graph.models.extensions.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ListCreatingResult {

    private final List list;
    private final Throwable failure;
}
