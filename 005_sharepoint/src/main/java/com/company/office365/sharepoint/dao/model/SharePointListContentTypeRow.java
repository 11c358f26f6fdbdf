/*
 * One content type of a list in one point; InheritedFrom, Order and ColumnLinks are JSON.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * Persists one content type as a fixed-width row. Each column lives in an Object array slot chosen
 * by the *_INDEX constants. The static arrays below describe those same slots in the same order,
 * which lets the AbstractRow machinery map them to the SharePointListContentTypes table.
 */
public class SharePointListContentTypeRow extends AbstractRow {

    private static final long serialVersionUID = 1004068054078486803L;

    /**
     * Slot positions run from 0 to 17 with no gaps. Each one is also the position used in
     * COLUMN_NAMES, COLUMN_CLASSES, COLUMN_TYPES and COMMON_INDEXES, so inserting a column means
     * shifting every later constant and every parallel array together.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int EXTERNAL_PARENT_ID_INDEX = 2;
    public static final int NAME_INDEX = 3;
    public static final int DESCRIPTION_INDEX = 4;
    public static final int GROUP_INDEX = 5;
    public static final int HIDDEN_INDEX = 6;
    public static final int READ_ONLY_INDEX = 7;
    public static final int SEALED_INDEX = 8;
    public static final int INHERITED_FROM_INDEX = 9;
    public static final int ORDER_INDEX = 10;
    public static final int COLUMN_LINKS_INDEX = 11;
    public static final int EXTERNAL_SITE_ID_INDEX = 12;
    public static final int EXTERNAL_LIST_ID_INDEX = 13;
    public static final int LIST_ID_INDEX = 14;
    public static final int POINT_ID_INDEX = 15;
    public static final int CHECKSUM_INDEX = 16;
    public static final int STATUS_INDEX = 17;

    /**
     * Sizes the value array that the constructor hands to AbstractRow. It must equal the highest
     * index plus one, here 17 + 1 = 18, or writing STATUS_INDEX would fall outside the array.
     */
    public static final int TOTAL_COLUMN_COUNT = 18;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, EXTERNAL_PARENT_ID_INDEX, NAME_INDEX, DESCRIPTION_INDEX, GROUP_INDEX, HIDDEN_INDEX, READ_ONLY_INDEX, SEALED_INDEX, INHERITED_FROM_INDEX, ORDER_INDEX, COLUMN_LINKS_INDEX, EXTERNAL_SITE_ID_INDEX, EXTERNAL_LIST_ID_INDEX, LIST_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};

    /**
     * Returned by getIdSuffix; the other row classes here use SA, SC and SD.
     */
    public static final String ID_SUFFIX = "ST";
    public static final String TABLE_NAME = "SharePointListContentTypes";

    public static final String ID_COLUMN_NAME = "ListContentTypeId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalContentTypeId";
    public static final String EXTERNAL_PARENT_ID_COLUMN_NAME = "ExternalParentContentTypeId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String DESCRIPTION_COLUMN_NAME = "Description";
    public static final String GROUP_COLUMN_NAME = "ContentTypeGroup";
    public static final String HIDDEN_COLUMN_NAME = "Hidden";
    public static final String READ_ONLY_COLUMN_NAME = "ReadOnly";
    public static final String SEALED_COLUMN_NAME = "Sealed";
    public static final String INHERITED_FROM_COLUMN_NAME = "InheritedFrom";
    public static final String ORDER_COLUMN_NAME = "ContentTypeOrder";
    public static final String COLUMN_LINKS_COLUMN_NAME = "ColumnLinks";
    public static final String EXTERNAL_SITE_ID_COLUMN_NAME = "ExternalSiteId";
    public static final String EXTERNAL_LIST_ID_COLUMN_NAME = "ExternalListId";
    public static final String LIST_ID_COLUMN_NAME = "ListId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, EXTERNAL_PARENT_ID_COLUMN_NAME, NAME_COLUMN_NAME, DESCRIPTION_COLUMN_NAME, GROUP_COLUMN_NAME, HIDDEN_COLUMN_NAME, READ_ONLY_COLUMN_NAME, SEALED_COLUMN_NAME, INHERITED_FROM_COLUMN_NAME, ORDER_COLUMN_NAME, COLUMN_LINKS_COLUMN_NAME, EXTERNAL_SITE_ID_COLUMN_NAME, EXTERNAL_LIST_ID_COLUMN_NAME, LIST_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME};
    /**
     * Java type expected in each slot, in index order. The getters below return these same types,
     * so a setter, this array and its getter must agree for a slot.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class, Boolean.class, Boolean.class, Boolean.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Status.class};
    /**
     * JDBC type per slot, kept in step with COLUMN_CLASSES: the three Boolean flags map to
     * BOOLEAN, Status maps to CHAR, and every other slot is VARCHAR, including InheritedFrom,
     * Order and ColumnLinks.
     */
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * NULLABLE_INDEXES and NOT_NULL_INDEXES split all 18 slots with no overlap: 12 nullable plus 6
     * required. The external list id is required while the internal list id is nullable, so a row
     * can be stored with only the external list id set.
     */
    public static final int[] NULLABLE_INDEXES = {EXTERNAL_PARENT_ID_INDEX, NAME_INDEX, DESCRIPTION_INDEX, GROUP_INDEX, HIDDEN_INDEX, READ_ONLY_INDEX, SEALED_INDEX, INHERITED_FROM_INDEX, ORDER_INDEX, COLUMN_LINKS_INDEX, EXTERNAL_SITE_ID_INDEX, LIST_ID_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, EXTERNAL_LIST_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};
    /**
     * Holds one entry per slot. Only the internal id, external id, point id, checksum and status
     * slots name a shared index definition; null means that column has no common index.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, null, null, null, null, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, IndexDefinition.STATUS};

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

    public void setExternalParentId(String externalParentId) {
        setColumnValue(EXTERNAL_PARENT_ID_INDEX, externalParentId);
    }

    public String getExternalParentId() {
        return getGenericColumnValue(EXTERNAL_PARENT_ID_INDEX);
    }

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return getGenericColumnValue(NAME_INDEX);
    }

    public void setDescription(String description) {
        setColumnValue(DESCRIPTION_INDEX, description);
    }

    public String getDescription() {
        return getGenericColumnValue(DESCRIPTION_INDEX);
    }

    public void setGroup(String group) {
        setColumnValue(GROUP_INDEX, group);
    }

    public String getGroup() {
        return getGenericColumnValue(GROUP_INDEX);
    }

    /**
     * Takes a Boolean wrapper so the nullable column can be set back to null.
     */
    public void setHidden(Boolean hidden) {
        setColumnValue(HIDDEN_INDEX, hidden);
    }

    /**
     * Returns true only when the stored value is Boolean.TRUE. A null slot and a stored false both
     * read as false, so this getter cannot tell an unset flag from a false one.
     */
    public boolean isHidden() {
        return Boolean.TRUE.equals(getGenericColumnValue(HIDDEN_INDEX));
    }

    public void setReadOnly(Boolean readOnly) {
        setColumnValue(READ_ONLY_INDEX, readOnly);
    }

    /**
     * Follows the same rule as isHidden: a null slot reads as false.
     */
    public boolean isReadOnly() {
        return Boolean.TRUE.equals(getGenericColumnValue(READ_ONLY_INDEX));
    }

    public void setSealed(Boolean sealed) {
        setColumnValue(SEALED_INDEX, sealed);
    }

    /**
     * Follows the same rule as isHidden: a null slot reads as false.
     */
    public boolean isSealed() {
        return Boolean.TRUE.equals(getGenericColumnValue(SEALED_INDEX));
    }

    /**
     * Kept as a plain String; this row neither parses nor checks its contents.
     */
    public void setInheritedFrom(String inheritedFrom) {
        setColumnValue(INHERITED_FROM_INDEX, inheritedFrom);
    }

    public String getInheritedFrom() {
        return getGenericColumnValue(INHERITED_FROM_INDEX);
    }

    /**
     * Order is kept as text in the ContentTypeOrder column, and no numeric ordering is applied
     * here.
     */
    public void setOrder(String order) {
        setColumnValue(ORDER_INDEX, order);
    }

    public String getOrder() {
        return getGenericColumnValue(ORDER_INDEX);
    }

    public void setColumnLinks(String columnLinks) {
        setColumnValue(COLUMN_LINKS_INDEX, columnLinks);
    }

    public String getColumnLinks() {
        return getGenericColumnValue(COLUMN_LINKS_INDEX);
    }

    public void setExternalSiteId(String externalSiteId) {
        setColumnValue(EXTERNAL_SITE_ID_INDEX, externalSiteId);
    }

    public String getExternalSiteId() {
        return getGenericColumnValue(EXTERNAL_SITE_ID_INDEX);
    }

    public void setExternalListId(String externalListId) {
        setColumnValue(EXTERNAL_LIST_ID_INDEX, externalListId);
    }

    public String getExternalListId() {
        return getGenericColumnValue(EXTERNAL_LIST_ID_INDEX);
    }

    public void setListId(String listId) {
        setColumnValue(LIST_ID_INDEX, listId);
    }

    public String getListId() {
        return getGenericColumnValue(LIST_ID_INDEX);
    }

    public void setPointId(String pointId) {
        setColumnValue(POINT_ID_INDEX, pointId);
    }

    public String getPointId() {
        return getGenericColumnValue(POINT_ID_INDEX);
    }

    public void setChecksum(String checksum) {
        setColumnValue(CHECKSUM_INDEX, checksum);
    }

    public String getChecksum() {
        return getGenericColumnValue(CHECKSUM_INDEX);
    }

    /**
     * Status is a typed value stored in a CHAR column and is one of the six required slots.
     */
    public void setStatus(Status status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

    /**
     * Returns the shared static array itself, not a copy, and the other metadata getters do the
     * same. A caller that changes an element changes it for every row of this class.
     */
    public Class<?>[] getClasses() {
        return COLUMN_CLASSES;
    }

    public JDBCType[] getColumnTypes() {
        return COLUMN_TYPES;
    }

    public String[] getColumnNames() {
        return COLUMN_NAMES;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public int[] getPrimaryIndexes() {
        return PRIMARY_INDEXES;
    }

    public int[] getNullableIndexes() {
        return NULLABLE_INDEXES;
    }

    public int[] getNotNullIndexes() {
        return NOT_NULL_INDEXES;
    }

    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    /**
     * Returns a new, empty row with all 18 slots null rather than a copy of this row's values.
     */
    @Override
    public SharePointListContentTypeRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static SharePointListContentTypeRow me() {
        return new SharePointListContentTypeRow();
    }

    /**
     * Every slot starts as null, and the required columns must be filled through the setters
     * before the row satisfies NOT_NULL_INDEXES.
     */
    public SharePointListContentTypeRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
