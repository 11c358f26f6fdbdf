/*
 * Gives the mail, calendar and group post attachment rows typed accessors over fixed positions in
 * the AbstractRow value array, so converters can read and write attachments through one type.
 * Index 1 is not used by these accessors, and getModified is abstract, so each subclass supplies
 * those columns together with its table metadata. Values are kept in the forms the columns expect:
 * the media type as text, inline as a Boolean and size as a Long.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.row.AbstractRow;

import java.sql.Timestamp;

import org.springframework.http.MediaType;

/**
 * Accessors shared by the mail, calendar and group post attachment rows, whose columns below sit at
 * the same positions; each subclass keeps its own column arrays and the columns that differ.
 */
public abstract class AbstractAttachmentRow extends AbstractRow {

    private static final long serialVersionUID = 4406937624178526173L;

    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 2;
    public static final int NAME_INDEX = 3;
    public static final int TYPE_INDEX = 4;
    public static final int CONTENT_TYPE_INDEX = 5;
    public static final int CONTENT_ID_INDEX = 6;
    public static final int INLINE_INDEX = 7;
    public static final int SIZE_INDEX = 8;

    protected AbstractAttachmentRow(Object[] values) {
        super(values);
    }

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public void setExternalId(String externalId) {
        setColumnValue(EXTERNAL_ID_INDEX, externalId);
    }

    public String getExternalId() {
        return getGenericColumnValue(EXTERNAL_ID_INDEX);
    }

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return getGenericColumnValue(NAME_INDEX);
    }

    public void setType(String type) {
        setColumnValue(TYPE_INDEX, type);
    }

    public String getType() {
        return getGenericColumnValue(TYPE_INDEX);
    }

    /**
     * A MediaType is stored in its string form, such as text/plain;charset=UTF-8, and null stays
     * null; the converters pass in the result of toStorableContentType.
     */
    public void setContentType(MediaType contentType) {
        setColumnValue(CONTENT_TYPE_INDEX, contentType == null ? null : contentType.toString());
    }

    /**
     * The stored text is parsed with MediaType.parseMediaType on every call, so a stored value
     * that is not a valid media type makes this getter throw.
     */
    public MediaType getContentType() {
        String value = getGenericColumnValue(CONTENT_TYPE_INDEX);
        return value == null ? null : MediaType.parseMediaType(value);
    }

    public void setContentId(String contentId) {
        setColumnValue(CONTENT_ID_INDEX, contentId);
    }

    public String getContentId() {
        return getGenericColumnValue(CONTENT_ID_INDEX);
    }

    public void setInline(Boolean inline) {
        setColumnValue(INLINE_INDEX, inline);
    }

    /**
     * Boxed, and null when the column was never set.
     */
    public Boolean isInline() {
        return getGenericColumnValue(INLINE_INDEX);
    }

    public void setSize(Long size) {
        setColumnValue(SIZE_INDEX, size);
    }

    public Long getSize() {
        return getGenericColumnValue(SIZE_INDEX);
    }

    public abstract Timestamp getModified();

}
