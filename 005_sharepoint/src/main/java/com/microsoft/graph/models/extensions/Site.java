/*
 * A Graph site; root is present (an empty object) only on the root site of a site collection.
 */
package com.microsoft.graph.models.extensions;

import com.company.office365.onedrive.gate.model.item.Drive;

import java.util.LinkedHashMap;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Site extends BaseItem {

    private static final long serialVersionUID = -4437826245375853491L;

    public String displayName;
    public LinkedHashMap<String, Object> root;
    public SharepointIds sharepointIds;
    public Drive drive;
}
