/*
 * A Graph list item with its column values (fields), its content type and, in document libraries,
 * its drive item.
 */
package com.microsoft.graph.models.extensions;

import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ListItem extends BaseItem {

    private static final long serialVersionUID = -1939184726512345177L;

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @JsonProperty("eTag")
    public String eTag;
    public ContentTypeInfo contentType;
    public LinkedHashMap<String, Object> fields;
    public DriveItem driveItem;
}
