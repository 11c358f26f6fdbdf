/*
 * This project's Graph baseItem: the common part of sites, lists and list items. The fields are
 * public because the callers read them directly, as they did with the Graph SDK.
 */
package com.microsoft.graph.models.extensions;

import com.company.office365.outlook.gate.model.item.Identity;
import com.company.office365.outlook.gate.model.item.ODataType;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BaseItem extends ODataType {

    private static final long serialVersionUID = 2749366158310392617L;

    public String name;
    public String description;
    public Timestamp createdDateTime;
    public Timestamp lastModifiedDateTime;
    public String webUrl;
    public Identity createdBy;
}
