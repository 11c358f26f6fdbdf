/*
 * The folders or files of a folder (the results of a REST collection).
 */
package com.company.office365.sharepoint.pojo.fs;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SPFSItemList implements Serializable {

    private static final long serialVersionUID = -884205016727155208L;

    private List<SPFSItem> results;

    /**
     * Whether an item of that name is among the results.
     */
    public boolean containsItem(String name) {
        return Objects.nonNull(results) && results.stream().anyMatch(item -> Objects.equals(item.getName(), name));
    }
}
