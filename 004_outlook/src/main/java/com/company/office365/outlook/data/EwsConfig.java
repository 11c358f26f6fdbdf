/*
 * One EWS item search of a folder: its filter, its page size and whether it walks backwards.
 */
package com.company.office365.outlook.data;

import lombok.AllArgsConstructor;
import lombok.Getter;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

@Getter
@AllArgsConstructor
public class EwsConfig {
    private final SearchFilter searchFilter;
    private final int pageSize;
    private final boolean backward;
}
