/*
 * One column definition of a list in one point; the eleven facets hold the Graph facet objects as JSON.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * Row holding one stored list column as a 27-slot value array, addressed by the index constants
 * below. Position k of COLUMN_NAMES, COLUMN_CLASSES, COLUMN_TYPES and COMMON_INDEXES describes the
 * column at index k. Adding, removing or reordering a column therefore means editing those arrays,
 * COLUMN_INDEXES, the nullability arrays and TOTAL_COLUMN_COUNT together.
 */
public class SharePointListColumnRow extends AbstractRow {

    /**
     * Java serialization version of the row class.
     */
    private static final long serialVersionUID = -2372594525499433186L;

    /**
     * Value-array positions run from 0 to 26 without gaps, in the same order as COLUMN_INDEXES and
     * COLUMN_NAMES.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int EXTERNAL_SITE_ID_INDEX = 2;
    /**
     * External id of the list this column belongs to. Its column name, ExternalListId, is the one
     * getListColumns filters on.
     */
    public static final int EXTERNAL_LIST_ID_INDEX = 3;
    public static final int NAME_INDEX = 4;
    public static final int DISPLAY_NAME_INDEX = 5;
    public static final int DESCRIPTION_INDEX = 6;
    public static final int COLUMN_GROUP_INDEX = 7;
    /**
     * Positions 8 to 12 are the five Boolean flags of the column definition.
     */
    public static final int ENFORCE_UNIQUE_VALUES_INDEX = 8;
    public static final int HIDDEN_INDEX = 9;
    public static final int INDEXED_INDEX = 10;
    public static final int READ_ONLY_INDEX = 11;
    public static final int REQUIRED_INDEX = 12;
    /**
     * Positions 13 to 23 hold the facet values, each stored as a String.
     */
    public static final int CALCULATED_INDEX = 13;
    public static final int CHOICE_INDEX = 14;
    public static final int CURRENCY_INDEX = 15;
    public static final int DATE_TIME_INDEX = 16;
    public static final int DEFAULT_VALUE_INDEX = 17;
    public static final int GEOLOCATION_INDEX = 18;
    public static final int LOOKUP_INDEX = 19;
    public static final int MSGRAPHBOOLEAN_INDEX = 20;
    public static final int NUMBER_INDEX = 21;
    public static final int PERSON_OR_GROUP_INDEX = 22;
    public static final int TEXT_INDEX = 23;
    /**
     * Point id, checksum and status close the layout. Together with id, external id and list id
     * they are the not-null columns.
     */
    public static final int POINT_ID_INDEX = 24;
    public static final int CHECKSUM_INDEX = 25;
    public static final int STATUS_INDEX = 26;

    /**
     * Size of the value array the constructor allocates. It must equal the number of index
     * constants, 27.
     */
    public static final int TOTAL_COLUMN_COUNT = 27;

    /**
     * All column positions in storage order, the same 27 as the constants above.
     */
    public static final int[] COLUMN_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, EXTERNAL_SITE_ID_INDEX, EXTERNAL_LIST_ID_INDEX, NAME_INDEX, DISPLAY_NAME_INDEX, DESCRIPTION_INDEX, COLUMN_GROUP_INDEX, ENFORCE_UNIQUE_VALUES_INDEX, HIDDEN_INDEX, INDEXED_INDEX, READ_ONLY_INDEX, REQUIRED_INDEX, CALCULATED_INDEX, CHOICE_INDEX, CURRENCY_INDEX, DATE_TIME_INDEX, DEFAULT_VALUE_INDEX, GEOLOCATION_INDEX, LOOKUP_INDEX, MSGRAPHBOOLEAN_INDEX, NUMBER_INDEX, PERSON_OR_GROUP_INDEX, TEXT_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};

    /**
     * Value returned by getIdSuffix().
     */
    public static final String ID_SUFFIX = "SO";
    /**
     * Table name returned by getTableName().
     */
    public static final String TABLE_NAME = "SharePointListColumns";

    public static final String ID_COLUMN_NAME = "ListColumnId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalListColumnId";
    public static final String EXTERNAL_SITE_ID_COLUMN_NAME = "ExternalSiteId";
    /**
     * Must stay equal to the name passed by SharePointListColumnDao.getListColumns, or that lookup
     * filters on a column that does not exist.
     */
    public static final String EXTERNAL_LIST_ID_COLUMN_NAME = "ExternalListId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String DISPLAY_NAME_COLUMN_NAME = "DisplayName";
    public static final String DESCRIPTION_COLUMN_NAME = "Description";
    public static final String COLUMN_GROUP_COLUMN_NAME = "ColumnGroup";
    public static final String ENFORCE_UNIQUE_VALUES_COLUMN_NAME = "EnforceUniqueValues";
    public static final String HIDDEN_COLUMN_NAME = "Hidden";
    public static final String INDEXED_COLUMN_NAME = "Indexed";
    public static final String READ_ONLY_COLUMN_NAME = "ReadOnly";
    public static final String REQUIRED_COLUMN_NAME = "Required";
    public static final String CALCULATED_COLUMN_NAME = "Calculated";
    public static final String CHOICE_COLUMN_NAME = "Choice";
    public static final String CURRENCY_COLUMN_NAME = "Currency";
    public static final String DATE_TIME_COLUMN_NAME = "DateTime";
    public static final String DEFAULT_VALUE_COLUMN_NAME = "DefaultValue";
    public static final String GEOLOCATION_COLUMN_NAME = "Geolocation";
    public static final String LOOKUP_COLUMN_NAME = "Lookup";
    /**
     * The stored value is a String facet like its neighbours, not a Boolean.
     */
    public static final String MSGRAPHBOOLEAN_COLUMN_NAME = "MsGraphBoolean";
    public static final String NUMBER_COLUMN_NAME = "Number";
    public static final String PERSON_OR_GROUP_COLUMN_NAME = "PersonOrGroup";
    public static final String TEXT_COLUMN_NAME = "Text";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    /**
     * Names in value-array order: COLUMN_NAMES[k] names index k, so COLUMN_NAMES[3] is
     * ExternalListId.
     */
    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, EXTERNAL_SITE_ID_COLUMN_NAME, EXTERNAL_LIST_ID_COLUMN_NAME, NAME_COLUMN_NAME, DISPLAY_NAME_COLUMN_NAME, DESCRIPTION_COLUMN_NAME, COLUMN_GROUP_COLUMN_NAME, ENFORCE_UNIQUE_VALUES_COLUMN_NAME, HIDDEN_COLUMN_NAME, INDEXED_COLUMN_NAME, READ_ONLY_COLUMN_NAME, REQUIRED_COLUMN_NAME, CALCULATED_COLUMN_NAME, CHOICE_COLUMN_NAME, CURRENCY_COLUMN_NAME, DATE_TIME_COLUMN_NAME, DEFAULT_VALUE_COLUMN_NAME, GEOLOCATION_COLUMN_NAME, LOOKUP_COLUMN_NAME, MSGRAPHBOOLEAN_COLUMN_NAME, NUMBER_COLUMN_NAME, PERSON_OR_GROUP_COLUMN_NAME, TEXT_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME};
    /**
     * Java classes by position: Boolean for 8 to 12, Status for 26 and String everywhere else,
     * including position 20.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Status.class};
    /**
     * JDBC types follow COLUMN_CLASSES position by position: VARCHAR for String, BOOLEAN for
     * Boolean and CHAR for the Status column.
     */
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR};

    /**
     * The single primary column is the id at index 0. SharePointNewestRows takes the first primary
     * index as the id it maximises.
     */
    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Nullable and not-null positions split the 27 columns with no overlap, 21 here and 6 in
     * NOT_NULL_INDEXES. External site id is nullable, so a column row may carry no site.
     */
    public static final int[] NULLABLE_INDEXES = {EXTERNAL_SITE_ID_INDEX, NAME_INDEX, DISPLAY_NAME_INDEX, DESCRIPTION_INDEX, COLUMN_GROUP_INDEX, ENFORCE_UNIQUE_VALUES_INDEX, HIDDEN_INDEX, INDEXED_INDEX, READ_ONLY_INDEX, REQUIRED_INDEX, CALCULATED_INDEX, CHOICE_INDEX, CURRENCY_INDEX, DATE_TIME_INDEX, DEFAULT_VALUE_INDEX, GEOLOCATION_INDEX, LOOKUP_INDEX, MSGRAPHBOOLEAN_INDEX, NUMBER_INDEX, PERSON_OR_GROUP_INDEX, TEXT_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, EXTERNAL_LIST_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};
    /**
     * Shared index definitions sit at the id, external id, point id, checksum and status
     * positions. Columns without one hold null.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, IndexDefinition.STATUS};

    /**
     * Typed accessors below each read or write one slot of the value array through its index
     * constant.
     */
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

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return getGenericColumnValue(NAME_INDEX);
    }

    public void setDisplayName(String displayName) {
        setColumnValue(DISPLAY_NAME_INDEX, displayName);
    }

    public String getDisplayName() {
        return getGenericColumnValue(DISPLAY_NAME_INDEX);
    }

    public void setDescription(String description) {
        setColumnValue(DESCRIPTION_INDEX, description);
    }

    public String getDescription() {
        return getGenericColumnValue(DESCRIPTION_INDEX);
    }

    public void setColumnGroup(String columnGroup) {
        setColumnValue(COLUMN_GROUP_INDEX, columnGroup);
    }

    public String getColumnGroup() {
        return getGenericColumnValue(COLUMN_GROUP_INDEX);
    }

    /**
     * Takes a Boolean rather than a boolean, so null can be stored in this nullable column.
     */
    public void setEnforceUniqueValues(Boolean enforceUniqueValues) {
        setColumnValue(ENFORCE_UNIQUE_VALUES_INDEX, enforceUniqueValues);
    }

    /**
     * Null and false both read as false, because only a stored Boolean.TRUE equals TRUE. A null
     * flag cannot be told apart from false through this getter.
     */
    public boolean isEnforceUniqueValues() {
        return Boolean.TRUE.equals(getGenericColumnValue(ENFORCE_UNIQUE_VALUES_INDEX));
    }

    public void setHidden(Boolean hidden) {
        setColumnValue(HIDDEN_INDEX, hidden);
    }

    /**
     * Same null-as-false reading as isEnforceUniqueValues.
     */
    public boolean isHidden() {
        return Boolean.TRUE.equals(getGenericColumnValue(HIDDEN_INDEX));
    }

    public void setIndexed(Boolean indexed) {
        setColumnValue(INDEXED_INDEX, indexed);
    }

    /**
     * Same null-as-false reading as isEnforceUniqueValues.
     */
    public boolean isIndexed() {
        return Boolean.TRUE.equals(getGenericColumnValue(INDEXED_INDEX));
    }

    public void setReadOnly(Boolean readOnly) {
        setColumnValue(READ_ONLY_INDEX, readOnly);
    }

    /**
     * Same null-as-false reading as isEnforceUniqueValues.
     */
    public boolean isReadOnly() {
        return Boolean.TRUE.equals(getGenericColumnValue(READ_ONLY_INDEX));
    }

    public void setRequired(Boolean required) {
        setColumnValue(REQUIRED_INDEX, required);
    }

    /**
     * Same null-as-false reading as isEnforceUniqueValues.
     */
    public boolean isRequired() {
        return Boolean.TRUE.equals(getGenericColumnValue(REQUIRED_INDEX));
    }

    /**
     * Facet accessors from here through getText take and return plain strings.
     */
    public void setCalculated(String calculated) {
        setColumnValue(CALCULATED_INDEX, calculated);
    }

    public String getCalculated() {
        return getGenericColumnValue(CALCULATED_INDEX);
    }

    public void setChoice(String choice) {
        setColumnValue(CHOICE_INDEX, choice);
    }

    public String getChoice() {
        return getGenericColumnValue(CHOICE_INDEX);
    }

    public void setCurrency(String currency) {
        setColumnValue(CURRENCY_INDEX, currency);
    }

    public String getCurrency() {
        return getGenericColumnValue(CURRENCY_INDEX);
    }

    public void setDateTime(String dateTime) {
        setColumnValue(DATE_TIME_INDEX, dateTime);
    }

    public String getDateTime() {
        return getGenericColumnValue(DATE_TIME_INDEX);
    }

    public void setDefaultValue(String defaultValue) {
        setColumnValue(DEFAULT_VALUE_INDEX, defaultValue);
    }

    public String getDefaultValue() {
        return getGenericColumnValue(DEFAULT_VALUE_INDEX);
    }

    public void setGeolocation(String geolocation) {
        setColumnValue(GEOLOCATION_INDEX, geolocation);
    }

    public String getGeolocation() {
        return getGenericColumnValue(GEOLOCATION_INDEX);
    }

    public void setLookup(String lookup) {
        setColumnValue(LOOKUP_INDEX, lookup);
    }

    public String getLookup() {
        return getGenericColumnValue(LOOKUP_INDEX);
    }

    /**
     * Holds a String like the other facets, matching COLUMN_CLASSES position 20.
     */
    public void setMsgraphboolean(String msgraphboolean) {
        setColumnValue(MSGRAPHBOOLEAN_INDEX, msgraphboolean);
    }

    public String getMsgraphboolean() {
        return getGenericColumnValue(MSGRAPHBOOLEAN_INDEX);
    }

    public void setNumber(String number) {
        setColumnValue(NUMBER_INDEX, number);
    }

    public String getNumber() {
        return getGenericColumnValue(NUMBER_INDEX);
    }

    public void setPersonOrGroup(String personOrGroup) {
        setColumnValue(PERSON_OR_GROUP_INDEX, personOrGroup);
    }

    public String getPersonOrGroup() {
        return getGenericColumnValue(PERSON_OR_GROUP_INDEX);
    }

    public void setText(String text) {
        setColumnValue(TEXT_INDEX, text);
    }

    public String getText() {
        return getGenericColumnValue(TEXT_INDEX);
    }

    /**
     * Point the row was stored under. It is not null and carries the shared POINT_ID index
     * definition.
     */
    public void setPointId(String pointId) {
        setColumnValue(POINT_ID_INDEX, pointId);
    }

    public String getPointId() {
        return getGenericColumnValue(POINT_ID_INDEX);
    }

    /**
     * Not-null checksum column with the shared CHECKSUM index definition.
     */
    public void setChecksum(String checksum) {
        setColumnValue(CHECKSUM_INDEX, checksum);
    }

    public String getChecksum() {
        return getGenericColumnValue(CHECKSUM_INDEX);
    }

    /**
     * Status is stored in a CHAR column and handled here as the Status type.
     */
    public void setStatus(Status status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

    /**
     * These describing getters return the static arrays themselves, not copies. Changing an
     * element through any instance changes it for every row of this class.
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

    /**
     * Element 0 of this array is what SharePointNewestRows reads as the id column.
     */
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

    /**
     * Entries line up with the value-array positions, as described at COMMON_INDEXES.
     */
    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    /**
     * Returns a new empty row built by me(), not a copy of this row's values.
     */
    @Override
    public SharePointListColumnRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    /**
     * Static factory for an empty row; newInstance delegates here.
     */
    public static SharePointListColumnRow me() {
        return new SharePointListColumnRow();
    }

    /**
     * All 27 slots start as null until their setters run.
     */
    public SharePointListColumnRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
