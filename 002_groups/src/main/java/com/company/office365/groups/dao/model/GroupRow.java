/*
 * Lays out one group row of seventeen columns as parallel static arrays keyed by the *_INDEX
 * constants, with values kept in a seventeen-slot Object array passed to AbstractRow. Setters and
 * getters each touch one slot, and the two Boolean flags are read back as plain booleans where
 * null counts as false. The schema getters return the shared arrays, and newInstance yields a new
 * empty row.
 */
package com.company.office365.groups.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * One backed-up group (Microsoft 365 group or distribution list) in one point.
 */
public class GroupRow extends AbstractRow {

    /**
     * Fixed serialization version for this class; changing it stops previously serialized GroupRow
     * data from being read back.
     */
    private static final long serialVersionUID = 4196502771839211907L;

    /**
     * Slot positions shared by the value array and every per-column array; inserting a column
     * means shifting every later index and all arrays together.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int DISPLAY_NAME_INDEX = 2;
    public static final int MAIL_INDEX = 3;
    public static final int DESCRIPTION_INDEX = 4;
    public static final int VISIBILITY_INDEX = 5;
    public static final int THEME_INDEX = 6;
    public static final int TYPES_INDEX = 7;
    public static final int CREATION_OPTIONS_INDEX = 8;
    public static final int MAIL_ENABLED_INDEX = 9;
    public static final int SECURITY_ENABLED_INDEX = 10;
    public static final int CREATED_INDEX = 11;
    public static final int MODIFIED_INDEX = 12;
    public static final int EXPIRED_INDEX = 13;
    public static final int POINT_ID_INDEX = 14;
    public static final int STATUS_INDEX = 15;
    public static final int CHECKSUM_INDEX = 16;

    /**
     * Equals the last index, 16, plus one, and sizes the value array in the constructor.
     */
    public static final int TOTAL_COLUMN_COUNT = 17;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, DISPLAY_NAME_INDEX, MAIL_INDEX, DESCRIPTION_INDEX, VISIBILITY_INDEX, THEME_INDEX, TYPES_INDEX, CREATION_OPTIONS_INDEX, MAIL_ENABLED_INDEX, SECURITY_ENABLED_INDEX, CREATED_INDEX, MODIFIED_INDEX, EXPIRED_INDEX, POINT_ID_INDEX, STATUS_INDEX, CHECKSUM_INDEX};

    public static final String ID_SUFFIX = "GR";
    public static final String TABLE_NAME = "Office365Groups";

    public static final String ID_COLUMN_NAME = "GroupId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalGroupId";
    public static final String DISPLAY_NAME_COLUMN_NAME = "DisplayName";
    public static final String MAIL_COLUMN_NAME = "Mail";
    public static final String DESCRIPTION_COLUMN_NAME = "Description";
    public static final String VISIBILITY_COLUMN_NAME = "Visibility";
    public static final String THEME_COLUMN_NAME = "Theme";
    public static final String TYPES_COLUMN_NAME = "Types";
    public static final String CREATION_OPTIONS_COLUMN_NAME = "CreationOptions";
    public static final String MAIL_ENABLED_COLUMN_NAME = "MailEnabled";
    public static final String SECURITY_ENABLED_COLUMN_NAME = "SecurityEnabled";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String EXPIRED_COLUMN_NAME = "Expired";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String STATUS_COLUMN_NAME = "Status";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, DISPLAY_NAME_COLUMN_NAME, MAIL_COLUMN_NAME, DESCRIPTION_COLUMN_NAME, VISIBILITY_COLUMN_NAME, THEME_COLUMN_NAME, TYPES_COLUMN_NAME, CREATION_OPTIONS_COLUMN_NAME, MAIL_ENABLED_COLUMN_NAME, SECURITY_ENABLED_COLUMN_NAME, CREATED_COLUMN_NAME, MODIFIED_COLUMN_NAME, EXPIRED_COLUMN_NAME, POINT_ID_COLUMN_NAME, STATUS_COLUMN_NAME, CHECKSUM_COLUMN_NAME};
    /**
     * Columns 9 and 10 are Boolean, 11 to 13 Timestamp and 15 Status; every other column is a
     * String.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Boolean.class, Boolean.class, Timestamp.class, Timestamp.class, Timestamp.class, String.class, Status.class, String.class};
    /**
     * Matches COLUMN_CLASSES position by position: BOOLEAN for the flags, TIMESTAMP for the dates,
     * CHAR for status and VARCHAR elsewhere.
     */
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.VARCHAR, JDBCType.CHAR, JDBCType.VARCHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Indexes 3 to 13 may be null; unlike BucketRow and ConversationRow, the external id is
     * required here.
     */
    public static final int[] NULLABLE_INDEXES = {MAIL_INDEX, DESCRIPTION_INDEX, VISIBILITY_INDEX, THEME_INDEX, TYPES_INDEX, CREATION_OPTIONS_INDEX, MAIL_ENABLED_INDEX, SECURITY_ENABLED_INDEX, CREATED_INDEX, MODIFIED_INDEX, EXPIRED_INDEX};
    /**
     * Together with NULLABLE_INDEXES, each of the seventeen indexes appears exactly once.
     */
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, DISPLAY_NAME_INDEX, POINT_ID_INDEX, STATUS_INDEX, CHECKSUM_INDEX};
    /**
     * Only internal id, external id, point id, status and checksum carry a common index
     * definition; the twelve entries for indexes 2 to 13 are null.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, null, null, null, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.STATUS, IndexDefinition.CHECKSUM};

    /**
     * GroupDao's default get(String) uses this setter to build its lookup row.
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

    public void setDisplayName(String displayName) {
        setColumnValue(DISPLAY_NAME_INDEX, displayName);
    }

    public String getDisplayName() {
        return getGenericColumnValue(DISPLAY_NAME_INDEX);
    }

    public void setMail(String mail) {
        setColumnValue(MAIL_INDEX, mail);
    }

    public String getMail() {
        return getGenericColumnValue(MAIL_INDEX);
    }

    public void setDescription(String description) {
        setColumnValue(DESCRIPTION_INDEX, description);
    }

    public String getDescription() {
        return getGenericColumnValue(DESCRIPTION_INDEX);
    }

    public void setVisibility(String visibility) {
        setColumnValue(VISIBILITY_INDEX, visibility);
    }

    public String getVisibility() {
        return getGenericColumnValue(VISIBILITY_INDEX);
    }

    public void setTheme(String theme) {
        setColumnValue(THEME_INDEX, theme);
    }

    public String getTheme() {
        return getGenericColumnValue(THEME_INDEX);
    }

    public void setTypes(String types) {
        setColumnValue(TYPES_INDEX, types);
    }

    public String getTypes() {
        return getGenericColumnValue(TYPES_INDEX);
    }

    public void setCreationOptions(String creationOptions) {
        setColumnValue(CREATION_OPTIONS_INDEX, creationOptions);
    }

    public String getCreationOptions() {
        return getGenericColumnValue(CREATION_OPTIONS_INDEX);
    }

    /**
     * Accepts null, which the nullable column allows, though isMailEnabled cannot tell it apart
     * from false.
     */
    public void setMailEnabled(Boolean mailEnabled) {
        setColumnValue(MAIL_ENABLED_INDEX, mailEnabled);
    }

    /**
     * Boolean.TRUE.equals turns both an unset slot and FALSE into false, so setMailEnabled(null)
     * followed by this call returns false.
     */
    public boolean isMailEnabled() {
        return Boolean.TRUE.equals(getGenericColumnValue(MAIL_ENABLED_INDEX));
    }

    public void setSecurityEnabled(Boolean securityEnabled) {
        setColumnValue(SECURITY_ENABLED_INDEX, securityEnabled);
    }

    /**
     * Same rule as isMailEnabled: only a stored TRUE yields true.
     */
    public boolean isSecurityEnabled() {
        return Boolean.TRUE.equals(getGenericColumnValue(SECURITY_ENABLED_INDEX));
    }

    /**
     * Created, modified and expired are all nullable timestamps.
     */
    public void setCreated(Timestamp created) {
        setColumnValue(CREATED_INDEX, created);
    }

    public Timestamp getCreated() {
        return getGenericColumnValue(CREATED_INDEX);
    }

    public void setModified(Timestamp modified) {
        setColumnValue(MODIFIED_INDEX, modified);
    }

    public Timestamp getModified() {
        return getGenericColumnValue(MODIFIED_INDEX);
    }

    public void setExpired(Timestamp expired) {
        setColumnValue(EXPIRED_INDEX, expired);
    }

    public Timestamp getExpired() {
        return getGenericColumnValue(EXPIRED_INDEX);
    }

    public void setPointId(String pointId) {
        setColumnValue(POINT_ID_INDEX, pointId);
    }

    public String getPointId() {
        return getGenericColumnValue(POINT_ID_INDEX);
    }

    /**
     * Status is stored as CHAR and may not be null.
     */
    public void setStatus(Status status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

    /**
     * The checksum column is required and is one of the five with a common index definition.
     */
    public void setChecksum(String checksum) {
        setColumnValue(CHECKSUM_INDEX, checksum);
    }

    public String getChecksum() {
        return getGenericColumnValue(CHECKSUM_INDEX);
    }

    /**
     * Returns the static array itself; a caller writing into it would change the schema for every
     * GroupRow.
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
     * Only the internal id forms the primary key.
     */
    @Override
    public int[] getPrimaryIndexes() {
        return PRIMARY_INDEXES;
    }

    /**
     * Like the other schema getters, this hands out the shared array rather than a copy.
     */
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
     * Creates a new empty row through me(); none of this row's values are carried over.
     */
    @Override
    public GroupRow newInstance() {
        return me();
    }

    /**
     * Returns the fixed suffix constant for this row type.
     */
    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    /**
     * Static factory behind newInstance, the same as the no-argument constructor.
     */
    public static GroupRow me() {
        return new GroupRow();
    }

    /**
     * Passes a fresh seventeen-slot array, every slot null, to the parent.
     */
    public GroupRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
