package com.company.office365.outlook.dao.model;

import com.company.product.row.AbstractRow;

/**
 * Accessors shared by the message recipient and calendar attendee rows, whose columns below sit at
 * the same positions; each subclass keeps its own column arrays and its owner column.
 *
 * @param <T> the enum stored in the Type column.
 */
public abstract class AbstractAddressRow<T> extends AbstractRow {

    private static final long serialVersionUID = -3260987425516013826L;

    public static final int ID_INDEX = 0;
    public static final int TYPE_INDEX = 2;
    public static final int NAME_INDEX = 3;
    public static final int ADDRESS_INDEX = 4;

    protected AbstractAddressRow(Object[] values) {
        super(values);
    }

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public void setType(T type) {
        setColumnValue(TYPE_INDEX, type);
    }

    public T getType() {
        return getGenericColumnValue(TYPE_INDEX);
    }

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return getGenericColumnValue(NAME_INDEX);
    }

    public void setAddress(String address) {
        setColumnValue(ADDRESS_INDEX, address);
    }

    public String getAddress() {
        return getGenericColumnValue(ADDRESS_INDEX);
    }

}
