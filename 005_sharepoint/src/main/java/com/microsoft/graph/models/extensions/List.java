/*
 * A Graph list; drive is filled for document libraries when expanded, system is present on
 * lists SharePoint keeps for itself.
 */
package com.microsoft.graph.models.extensions;

import com.company.office365.onedrive.gate.model.item.Drive;

import java.util.LinkedHashMap;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class List extends BaseItem {

    private static final long serialVersionUID = 4125526283127373218L;

    public String displayName;
    public ListInfo list;
    public LinkedHashMap<String, Object> system;
    public Drive drive;
}
