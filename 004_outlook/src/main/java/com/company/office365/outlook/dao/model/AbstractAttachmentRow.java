package com.company.office365.outlook.dao.model;

import com.company.product.row.AbstractRow;

import java.sql.Timestamp;

import org.springframework.http.MediaType;

/**
 * Accessors shared by the mail and calendar attachment rows; each subclass keeps its own column
 * layout.
 */
public abstract class AbstractAttachmentRow extends AbstractRow {

    private static final long serialVersionUID = 4406937624178526173L;

    protected AbstractAttachmentRow(Object[] values) {
        super(values);
    }

    public abstract String getId();

    public abstract String getExternalId();

    public abstract String getName();

    public abstract String getType();

    public abstract MediaType getContentType();

    public abstract String getContentId();

    public abstract Boolean isInline();

    public abstract Long getSize();

    public abstract Timestamp getModified();

}
