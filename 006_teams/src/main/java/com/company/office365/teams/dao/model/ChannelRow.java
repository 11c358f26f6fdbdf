/*
 * One backed-up team channel in one point. TeamId is the TeamRow id; ExternalDriveItemId is the channel's files folder in the team drive.
 */
package com.company.office365.teams.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.office365.teams.gate.model.ChannelMembershipType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * Twelve columns are kept in parallel arrays ordered by the *_INDEX constants; index 4, for
 * example, is MembershipType in COLUMN_NAMES, ChannelMembershipType in COLUMN_CLASSES and CHAR in
 * COLUMN_TYPES.
 */
public class ChannelRow extends AbstractRow {

    private static final long serialVersionUID = 6019263950480532718L;

    /**
     * ChannelDaoImpl.getRecursive puts a one-element list into this column of its filter row so
     * the outer select renders an IN over the id parameter; after that call the row no longer
     * holds the id the caller set.
     */
    public static final int ID_INDEX = 0;
    /**
     * The inner select of ChannelDaoImpl.getRecursive groups by this column and takes the greatest
     * id, so rows of one channel in several points collapse to one.
     */
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int DISPLAY_NAME_INDEX = 2;
    public static final int DESCRIPTION_INDEX = 3;
    public static final int MEMBERSHIP_TYPE_INDEX = 4;
    public static final int CREATED_INDEX = 5;
    public static final int TEAM_ID_INDEX = 6;
    public static final int IS_PRIMARY_CHANNEL_INDEX = 7;
    public static final int EXTERNAL_DRIVE_ITEM_ID_INDEX = 8;
    /**
     * In a filter row for getRecursive this column holds the chain's point ids, and the inner
     * select filters on this column alone.
     */
    public static final int POINT_ID_INDEX = 9;
    public static final int CHECKSUM_INDEX = 10;
    public static final int STATUS_INDEX = 11;

    /**
     * Sizes the value array in the constructor and must equal the length of each column array.
     */
    public static final int TOTAL_COLUMN_COUNT = 12;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, DISPLAY_NAME_INDEX, DESCRIPTION_INDEX, MEMBERSHIP_TYPE_INDEX, CREATED_INDEX, TEAM_ID_INDEX, IS_PRIMARY_CHANNEL_INDEX, EXTERNAL_DRIVE_ITEM_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};

    /**
     * Id suffix reported by getIdSuffix; each Teams row type has its own, with TD, TS and TB in
     * the others.
     */
    public static final String ID_SUFFIX = "TC";
    public static final String TABLE_NAME = "Office365Channels";

    /**
     * getRecursive replaces the text ':' plus this name in the outer select with the inner select,
     * so renaming this column changes what that replace finds; ChatMessageRow and TabRow name
     * their channel column the same.
     */
    public static final String ID_COLUMN_NAME = "ChannelId";
    /**
     * Same name as the external channel id column of ChannelMetadataRow.
     */
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalChannelId";
    public static final String DISPLAY_NAME_COLUMN_NAME = "DisplayName";
    public static final String DESCRIPTION_COLUMN_NAME = "Description";
    public static final String MEMBERSHIP_TYPE_COLUMN_NAME = "MembershipType";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String TEAM_ID_COLUMN_NAME = "TeamId";
    public static final String IS_PRIMARY_CHANNEL_COLUMN_NAME = "IsPrimaryChannel";
    public static final String EXTERNAL_DRIVE_ITEM_ID_COLUMN_NAME = "ExternalDriveItemId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, DISPLAY_NAME_COLUMN_NAME, DESCRIPTION_COLUMN_NAME, MEMBERSHIP_TYPE_COLUMN_NAME, CREATED_COLUMN_NAME, TEAM_ID_COLUMN_NAME, IS_PRIMARY_CHANNEL_COLUMN_NAME, EXTERNAL_DRIVE_ITEM_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME};
    /**
     * MembershipType holds the enum ChannelMembershipType and Status the Status type, both stored
     * as CHAR per COLUMN_TYPES; IsPrimaryChannel is a Boolean.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, ChannelMembershipType.class, Timestamp.class, String.class, Boolean.class, String.class, String.class, String.class, Status.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR, JDBCType.TIMESTAMP, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * NULLABLE_INDEXES and NOT_NULL_INDEXES split the twelve columns between them: five may be
     * null and seven may not.
     */
    public static final int[] NULLABLE_INDEXES = {DESCRIPTION_INDEX, MEMBERSHIP_TYPE_INDEX, CREATED_INDEX, IS_PRIMARY_CHANNEL_INDEX, EXTERNAL_DRIVE_ITEM_ID_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, DISPLAY_NAME_INDEX, TEAM_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};
    /**
     * Only the id, external id, point, checksum and status columns carry a common index
     * definition; the seven columns between external id and point have null.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, IndexDefinition.STATUS};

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

    public void setDescription(String description) {
        setColumnValue(DESCRIPTION_INDEX, description);
    }

    public String getDescription() {
        return getGenericColumnValue(DESCRIPTION_INDEX);
    }

    public void setMembershipType(ChannelMembershipType membershipType) {
        setColumnValue(MEMBERSHIP_TYPE_INDEX, membershipType);
    }

    public ChannelMembershipType getMembershipType() {
        return getGenericColumnValue(MEMBERSHIP_TYPE_INDEX);
    }

    public void setCreated(Timestamp created) {
        setColumnValue(CREATED_INDEX, created);
    }

    public Timestamp getCreated() {
        return getGenericColumnValue(CREATED_INDEX);
    }

    /**
     * Id of the owning TeamRow; getRecursive's outer select filters on this column together with
     * id, external id, membership type, primary flag and status.
     */
    public void setTeamId(String teamId) {
        setColumnValue(TEAM_ID_INDEX, teamId);
    }

    public String getTeamId() {
        return getGenericColumnValue(TEAM_ID_INDEX);
    }

    /**
     * Takes a boxed Boolean so that null, allowed by NULLABLE_INDEXES, can be stored.
     */
    public void setIsPrimaryChannel(Boolean isPrimaryChannel) {
        setColumnValue(IS_PRIMARY_CHANNEL_INDEX, isPrimaryChannel);
    }

    public Boolean getIsPrimaryChannel() {
        return getGenericColumnValue(IS_PRIMARY_CHANNEL_INDEX);
    }

    public void setExternalDriveItemId(String externalDriveItemId) {
        setColumnValue(EXTERNAL_DRIVE_ITEM_ID_INDEX, externalDriveItemId);
    }

    public String getExternalDriveItemId() {
        return getGenericColumnValue(EXTERNAL_DRIVE_ITEM_ID_INDEX);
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

    public void setStatus(Status status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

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
     * Gives a new empty row from me(), not a copy of this one's values.
     */
    @Override
    public ChannelRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static ChannelRow me() {
        return new ChannelRow();
    }

    /**
     * The Object array starts with all twelve slots null, so no column has a value until a setter
     * runs.
     */
    public ChannelRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
