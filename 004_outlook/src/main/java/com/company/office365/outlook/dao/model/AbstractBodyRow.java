package com.company.office365.outlook.dao.model;

import com.company.product.row.AbstractRow;

/**
 * Accessors shared by the mail and calendar body rows, whose columns below sit at the same
 * positions; each subclass keeps its own column arrays and its owner column.
 */
public abstract class AbstractBodyRow extends AbstractRow {

    private static final long serialVersionUID = 6113583402917763405L;

    public static final int ID_INDEX = 0;
    public static final int PART_INDEX = 2;
    public static final int BODY_INDEX = 3;

    protected AbstractBodyRow(Object[] values) {
        super(values);
    }

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public void setPart(Integer part) {
        setColumnValue(PART_INDEX, part);
    }

    public Integer getPart() {
        return getGenericColumnValue(PART_INDEX);
    }

    public void setBody(String body) {
        setColumnValue(BODY_INDEX, body);
    }

    public String getBody() {
        return getGenericColumnValue(BODY_INDEX);
    }

}
