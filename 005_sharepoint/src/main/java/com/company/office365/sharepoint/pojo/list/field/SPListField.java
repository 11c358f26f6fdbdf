/*
 * A list field (column) as the SharePoint REST API gives it, with every property kept so that the
 * field can be created again from a backup.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SPListField extends SPContainer {

    private static final long serialVersionUID = -3707185713216802155L;

    @JsonIgnore
    public static final String KEY_METADATA = "__metadata";
    @JsonIgnore
    public static final String KEY_ID = "Id";
    @JsonIgnore
    public static final String KEY_INTERNAL_NAME = "InternalName";
    @JsonIgnore
    public static final String KEY_TITLE = "Title";
    @JsonIgnore
    public static final String KEY_ENTITY_PROPERTY_NAME = "EntityPropertyName";
    @JsonIgnore
    public static final String KEY_TYPE_AS_STRING = "TypeAsString";
    @JsonIgnore
    public static final String KEY_FIELD_TYPE_KIND = "FieldTypeKind";
    @JsonIgnore
    public static final String KEY_READ_ONLY_FIELD = "ReadOnlyField";
    @JsonIgnore
    public static final String KEY_HIDDEN = "Hidden";
    @JsonIgnore
    public static final String KEY_TEXT_FIELD = "TextField";
    @JsonIgnore
    public static final String KEY_ALLOW_MULTIPLE_VALUES = "AllowMultipleValues";

    @JsonIgnore
    public SPMetadata getMetadata() {
        return (SPMetadata) get(KEY_METADATA);
    }

    @JsonProperty(KEY_METADATA)
    public void setMetadata(SPMetadata value) {
        setAdditionalProperty(KEY_METADATA, value);
    }

    @JsonIgnore
    public String getId() {
        return (String) get(KEY_ID);
    }

    @JsonIgnore
    public String getInternalName() {
        return (String) get(KEY_INTERNAL_NAME);
    }

    @JsonIgnore
    public String getTitle() {
        return (String) get(KEY_TITLE);
    }

    /**
     * The name the field's value has in list item payloads.
     */
    @JsonIgnore
    public String getEntityPropertyName() {
        return (String) get(KEY_ENTITY_PROPERTY_NAME);
    }

    @JsonIgnore
    public String getTypeAsString() {
        return (String) get(KEY_TYPE_AS_STRING);
    }

    @JsonIgnore
    public Integer getFieldTypeKind() {
        return (Integer) get(KEY_FIELD_TYPE_KIND);
    }

    @JsonIgnore
    public boolean isReadOnlyField() {
        return Boolean.TRUE.equals(get(KEY_READ_ONLY_FIELD));
    }

    @JsonIgnore
    public boolean isHidden() {
        return Boolean.TRUE.equals(get(KEY_HIDDEN));
    }

    /**
     * The id of the hidden note field that holds a taxonomy field's text.
     */
    @JsonIgnore
    public String getTextField() {
        return (String) get(KEY_TEXT_FIELD);
    }

    /**
     * Whether the lookup or person field takes several values.
     */
    @JsonIgnore
    public boolean isAllowMultiplyValue() {
        return Boolean.TRUE.equals(get(KEY_ALLOW_MULTIPLE_VALUES));
    }
}
