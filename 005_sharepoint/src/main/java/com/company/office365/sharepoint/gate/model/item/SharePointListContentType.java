/*
 * A content type of a list as Graph gives it, with its column links.
 */
package com.company.office365.sharepoint.gate.model.item;

import com.company.office365.onedrive.gate.model.item.ItemReference;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.microsoft.graph.models.extensions.ContentTypeOrder;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Jackson maps the properties onto Graph's content-type JSON by field name, except for the order
 * below.
 */
@Getter
@Setter
public class SharePointListContentType extends BaseResponse {

    private static final long serialVersionUID = 1066935811925047353L;

    private String parentId;
    private String name;
    private String description;
    private String group;
    private boolean hidden;
    private boolean readOnly;
    private boolean sealed;
    private ItemReference inheritedFrom;
    /**
     * Bound to the JSON property "order", so renaming this field leaves what is read and written
     * unchanged.
     */
    @JsonProperty("order")
    private ContentTypeOrder contentTypeOrder;
    /**
     * Each column link keeps only the column's id and name.
     */
    private List<SharePointListContentTypeColumnLink> columnLinks;
}
