/*
 * Repository-level steps shared by the handlers: where a repository and its blob files are, the
 * object and point rows of a backup (created, finalized, marked corrupted), point attributes and
 * statistics, the backups a repository holds as protocol content, script-based row lists, the
 * delta preparation of incremental backups and the staging of stream blobs for recovery.
 *
 * A backup object is found by the director's backup id (or, without one, by name and entry type);
 * a point is named to the director by its director id, the target savepoint id of the BACKUP
 * request. Point status: 0 running, 1 completed, 2 failed (to be cleaned up). A new point is
 * INCREMENTAL on the latest completed point of its object, FULL when there is none.
 */
package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.IdDao;
import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupObjectType;
import com.company.core.dao.model.data.BackupStrategy;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.SessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;
import com.company.product.util.StringUtils;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Maps the session's request onto rows of the object, point and point attribute tables through the
 * session's DAO factory, and maps completed points back into protocol content. newPointRow saves a
 * point as running with size 0, finalizeBackup later stores whatever status and size the caller
 * put on the row, and setPointRowCorruptedStatus marks it failed. getRepositoryInfo lists only
 * completed points, so a point reaches the director's listing once it is stored as completed, with
 * statistics built from its counter attributes. Director ids fall back to the row's own id when
 * the request carries none, so object and point rows always have one. The stream helpers at the
 * end are no-ops for repositories that are not streams.
 */
@UtilityClass
public class RepositoryUtil {
    public static final int POINT_STATUS_RUNNING = 0;
    public static final int POINT_STATUS_COMPLETED = 1;
    /**
     * In this class only setPointRowCorruptedStatus stores this value; listings and parent
     * selection skip such points because they filter on completed.
     */
    public static final int POINT_STATUS_CORRUPTED = 2;

    public static String getRepositoryPath(SessionFactory<?, ?> sessionFactory) {
        // Goes through the command-based endpoint choice, so BACKUP and COPY get the target
        // repository path and other commands the source one.
        return ProtobufUtil.getRepository(sessionFactory).getPath();
    }

    /**
     * Folder of a SaaS blob: "<repository>/ExampleBackup/nbr_blob/<object id>/<ab>/<cd>/<name>"
     * for a blob named "abcd...".
     */
    public static String getDiskPath(SessionFactory<?, ?> sessionFactory, PointRow pointRow, String name) {
        // Parts are joined with "/" whatever the platform's separator is.
        return String.join("/",
                getRepositoryPath(sessionFactory),
                "ExampleBackup",
                "nbr_blob",
                pointRow.getObjectId(),
                FileUtils.getPath(name, 2));
    }

    public static <T extends Row> List<T> getRowList(SessionFactory<?, ?> sessionFactory, String scriptPath, String scriptName,
                                                     String pointParamName, PointRow pointRow,
                                                     DaoCriteria daoCriteria, T emptyRow) {
        // Passes null filter names, so neither filter is bound and the script sees only the point
        // id.
        return getRowList(sessionFactory, scriptPath, scriptName, pointParamName, pointRow, null, null, null, null,
                daoCriteria, emptyRow);
    }

    public static <T extends Row> List<T> getRowList(SessionFactory<?, ?> sessionFactory, String scriptPath, String scriptName,
                                                     String pointParamName, PointRow pointRow,
                                                     String paramNameFilterId, String filterId,
                                                     DaoCriteria daoCriteria, T emptyRow) {
        // The second filter name is null, so only the first filter is bound.
        return getRowList(sessionFactory, scriptPath, scriptName, pointParamName, pointRow, paramNameFilterId, filterId,
                null, null, daoCriteria, emptyRow);
    }

    /**
     * Runs a script of the DAO's folder with the point id and the given filters bound; the
     * criteria's limit and offset are appended as :Limit and :Offset.
     */
    public static <T extends Row> List<T> getRowList(SessionFactory<?, ?> sessionFactory, String scriptPath, String scriptName,
                                                     String pointParamName, PointRow pointRow,
                                                     String paramNameFilterId1, String filterId1,
                                                     String paramNameFilterId2, String filterId2,
                                                     DaoCriteria daoCriteria, T emptyRow) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        // The point id is bound under the name chosen by the caller, which must match the
        // parameter used in the script.
        params.addValue(pointParamName, pointRow.getId());
        // A filter is bound only when its parameter name is given; its value may itself be null.
        if (Objects.nonNull(paramNameFilterId1)) {
            params.addValue(paramNameFilterId1, filterId1);
        }
        if (Objects.nonNull(paramNameFilterId2)) {
            params.addValue(paramNameFilterId2, filterId2);
        }
        String query = SqlUtils.loadScript(scriptPath, scriptName).trim();
        // The trailing semicolon is cut so that LIMIT and OFFSET join the statement instead of
        // following its end; "SELECT ... ;" with limit 50 and offset 100 becomes "SELECT ... LIMIT
        // :Limit OFFSET :Offset".
        if (query.endsWith(";")) {
            query = query.substring(0, query.length() - 1);
        }
        if (Objects.nonNull(daoCriteria) && Objects.nonNull(daoCriteria.getLimit())) {
            // LIMIT is always appended before OFFSET; with only an offset set the query ends in
            // "OFFSET :Offset" alone.
            query += " LIMIT :Limit";
            params.addValue("Limit", daoCriteria.getLimit());
        }
        if (Objects.nonNull(daoCriteria) && Objects.nonNull(daoCriteria.getOffset())) {
            query += " OFFSET :Offset";
            params.addValue("Offset", daoCriteria.getOffset());
        }
        // Runs on the system DAO, with rows built by a mapper made from the empty row passed in.
        return sessionFactory.getDaoFactory().getSystemDao().query(query, params, RowUtils.createMapper(emptyRow));
    }

    private static String newId(SessionFactory<?, ?> sessionFactory, Row row) {
        // The id comes from the IdDao bean for the given row, so it is set before the row is
        // saved.
        return ApplicationContextProvider.getBean(IdDao.class).get(row, sessionFactory);
    }

    /**
     * The stored object of the backup, renamed when its name changed, or a new one.
     */
    public static ObjectRow createObjectRow(SessionFactory<?, ?> sessionFactory, String objectName) {
        String directorId = ProtobufUtil.getBackupId(sessionFactory);
        EntryType type = ProtobufUtil.getEntry(sessionFactory);
        ObjectRow filter = new ObjectRow();
        // With a director backup id the object is matched on it alone; without one, on name and
        // entry type together.
        if (StringUtils.notEmpty(directorId)) {
            filter.setDirectorId(directorId);
        } else {
            filter.setName(objectName);
            filter.setType(type);
        }
        // The first matching row is taken if the DAO returns several.
        ObjectRow objectRow = sessionFactory.getDaoFactory().getObjectDao().getRows(filter).stream().findFirst().orElse(null);
        if (Objects.nonNull(objectRow)) {
            // Only the name column is updated, and only when the stored name differs from the one
            // given.
            if (!Objects.equals(objectRow.getName(), objectName)) {
                objectRow.setName(objectName);
                sessionFactory.getDaoFactory().getObjectDao().update(objectRow,
                        DaoCriteria.newBuilder().setModifyColumns(RowUtils.buildColumns(ObjectRow.class, ObjectRow.NAME_INDEX)));
            }
            return objectRow;
        }
        objectRow = new ObjectRow();
        objectRow.setId(newId(sessionFactory, objectRow));
        objectRow.setName(objectName);
        // Without a director id the object's own id is stored as its director id, so later
        // listings still have an id to report.
        objectRow.setDirectorId(StringUtils.notEmpty(directorId) ? directorId : objectRow.getId());
        objectRow.setType(type);
        sessionFactory.getDaoFactory().getObjectDao().save(objectRow);
        return objectRow;
    }

    /**
     * A point of the object left running by an earlier backup, if any.
     */
    public static PointRow findIncompletePointRow(SessionFactory<?, ?> sessionFactory, ObjectRow objectRow) {
        // Matches a running point of this object; the first one is taken when there are several.
        PointRow filter = new PointRow();
        filter.setObjectId(objectRow.getId());
        filter.setStatus(POINT_STATUS_RUNNING);
        return sessionFactory.getDaoFactory().getPointDao().getRows(filter).stream().findFirst().orElse(null);
    }

    /**
     * Saves the running point of this backup.
     */
    public static PointRow newPointRow(SessionFactory<?, ?> sessionFactory, ObjectRow objectRow, String pointName) {
        PointRow filter = new PointRow();
        filter.setObjectId(objectRow.getId());
        filter.setStatus(POINT_STATUS_COMPLETED);
        // Latest completed point of the object by creation time; none when the object has no
        // completed point.
        PointRow lastPointRow = sessionFactory.getDaoFactory().getPointDao().getRows(filter).stream()
                .max(Comparator.comparing(PointRow::getCreated))
                .orElse(null);
        // Parent, type and strategy follow the row returned by getCorrectedLastPointRow, not
        // lastPointRow directly.
        PointRow parent = sessionFactory.getCorrectedLastPointRow(lastPointRow);

        PointRow pointRow = new PointRow();
        pointRow.setId(newId(sessionFactory, pointRow));
        String directorId = ProtobufUtil.getTargetSavepoint(sessionFactory).getId();
        // The target savepoint id names the point to the director; when it is empty the point's
        // own id is used instead.
        pointRow.setDirectorId(StringUtils.notEmpty(directorId) ? directorId : pointRow.getId());
        pointRow.setName(pointName);
        pointRow.setCreated(DatetimeUtils.now());
        pointRow.setStatus(POINT_STATUS_RUNNING);
        // Size starts at 0 and status at running until finalizeBackup stores the values the caller
        // sets on the row.
        pointRow.setSize(0L);
        pointRow.setObjectId(objectRow.getId());
        pointRow.setVersion(Constants.IMPLEMENTATION_VERSION);
        // With no parent the point is FULL on both type and strategy; otherwise both are
        // INCREMENTAL and the parent id is stored.
        if (Objects.isNull(parent)) {
            pointRow.setType(BackupType.FULL);
            pointRow.setStrategy(BackupStrategy.FULL);
        } else {
            pointRow.setParentId(parent.getId());
            pointRow.setType(BackupType.INCREMENTAL);
            pointRow.setStrategy(BackupStrategy.INCREMENTAL);
        }
        ByteString metadata = ProtobufUtil.getTargetPointMetadata(sessionFactory);
        // Empty metadata is stored as "{}", so the column always holds a JSON object;
        // getRepositoryInfo applies the same default when reading.
        pointRow.setMetadata(metadata.isEmpty() ? "{}" : metadata.toStringUtf8());
        sessionFactory.getDaoFactory().getPointDao().save(pointRow);
        return pointRow;
    }

    /**
     * Stores the point's final status and size.
     */
    public static void finalizeBackup(SessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        // Writes only the status and size columns, filtered by the point id, so the caller must
        // set both on the row before this call.
        sessionFactory.getDaoFactory().getPointDao().update(pointRow, DaoCriteria.newBuilder()
                .setModifyColumns(RowUtils.buildColumns(PointRow.class, PointRow.STATUS_INDEX, PointRow.SIZE_INDEX))
                .setFilterColumns(RowUtils.buildColumns(PointRow.class, PointRow.ID_INDEX)));
    }

    public static void setPointRowCorruptedStatus(SessionFactory<?, ?> sessionFactory, PointRow pointRow, Throwable throwable) {
        // Logs the cause's message before the status is changed.
        sessionFactory.info("Recovery point \"{}\" is corrupted: {}", pointRow.getId(), throwable.getMessage());
        // The in-memory row is changed as well, so the caller's row matches what is stored.
        pointRow.setStatus(POINT_STATUS_CORRUPTED);
        // Only the status column is written; size and every other column keep their stored values.
        sessionFactory.getDaoFactory().getPointDao().update(pointRow, DaoCriteria.newBuilder()
                .setModifyColumns(RowUtils.buildColumns(PointRow.class, PointRow.STATUS_INDEX))
                .setFilterColumns(RowUtils.buildColumns(PointRow.class, PointRow.ID_INDEX)));
    }

    /**
     * The point attributes of the points, by point id; points without attributes have no entry.
     */
    public static Map<String, List<PointAttributeRow>> getPointAttributeMap(SessionFactory<?, ?> sessionFactory,
                                                                          List<PointRow> pointRows) {
        // No query is run for an empty list of points.
        if (pointRows.isEmpty()) {
            return Collections.emptyMap();
        }
        PointAttributeRow filter = new PointAttributeRow();
        // The point id filter holds the list of all ids, so one query serves every point.
        filter.setColumnValue(PointAttributeRow.POINT_ID_INDEX, pointRows.stream().map(PointRow::getId).collect(Collectors.toList()));
        return sessionFactory.getDaoFactory().getPointAttributeDao().getRows(filter).stream()
                .collect(Collectors.groupingBy(PointAttributeRow::getPointId));
    }

    /**
     * Statistics of a recovery point for the director, a JSON object (UTF-8): the size and every
     * counter attribute, e.g. {"size":1024,"DRIVE_COUNT":2}.
     */
    public static byte[] getPointStats(PointRow pointRow, List<PointAttributeRow> pointAttributeRows) {
        // A null size is written as 0.
        StringBuilder json = new StringBuilder("{\"size\":").append(Objects.isNull(pointRow.getSize()) ? 0L : pointRow.getSize());
        if (Objects.nonNull(pointAttributeRows)) {
            for (PointAttributeRow attribute : pointAttributeRows) {
                // Only codes whose name contains "_COUNT" and that have a value are included, and
                // each value is parsed as a long, so non-numeric text throws; a point with null
                // size and an attribute X_COUNT of "7" gives {"size":0,"X_COUNT":7}.
                if (attribute.getCode().name().contains("_COUNT") && StringUtils.notEmpty(attribute.getValue())) {
                    json.append(",\"").append(attribute.getCode().name()).append("\":").append(Long.parseLong(attribute.getValue()));
                }
            }
        }
        return json.append('}').toString().getBytes(StandardCharsets.UTF_8);
    }

    public static BackupObjectType getBackupObjectType(EntryType entryType) {
        // Matched by constant name, so each entry type needs a BackupObjectType constant of the
        // same name; an unmatched name throws IllegalArgumentException.
        return BackupObjectType.valueOf(entryType.name());
    }

    public static BackupObjectType getProductType(SessionFactory<?, ?> sessionFactory) {
        // The entry type is null for an unknown id, which this mapping cannot take.
        return getBackupObjectType(ProtobufUtil.getEntry(sessionFactory));
    }

    /**
     * The backups of the repository with their completed recovery points, oldest first; only the
     * backup of the given director id when one is given.
     */
    public static Status.RepositoryContent.Builder getRepositoryInfo(SessionFactory<?, ?> sessionFactory, String directorBackupId) {
        ObjectRow objectFilter = new ObjectRow();
        // Without a director backup id the filter sets no column.
        if (StringUtils.notEmpty(directorBackupId)) {
            objectFilter.setDirectorId(directorBackupId);
        }
        Status.RepositoryContent.Builder content = Status.RepositoryContent.newBuilder();
        for (ObjectRow objectRow : sessionFactory.getDaoFactory().getObjectDao().getRows(objectFilter)) {
            PointRow pointFilter = new PointRow();
            pointFilter.setObjectId(objectRow.getId());
            pointFilter.setStatus(POINT_STATUS_COMPLETED);
            // The DAO's result is copied into a new list before it is sorted.
            List<PointRow> pointRows = new ArrayList<>(sessionFactory.getDaoFactory().getPointDao().getRows(pointFilter));
            pointRows.sort(Comparator.comparing(PointRow::getCreated));
            // Maps point id to director id for the completed points of this object only; a
            // duplicate point id would make toMap throw.
            Map<String, String> directorIds = pointRows.stream().collect(Collectors.toMap(PointRow::getId, PointRow::getDirectorId));
            // One attribute query per object, covering all of its completed points.
            Map<String, List<PointAttributeRow>> attributes = getPointAttributeMap(sessionFactory, pointRows);

            Status.RepositoryContent.BackupSummary.Builder summary = Status.RepositoryContent.BackupSummary.newBuilder()
                    .setId(objectRow.getDirectorId());
            for (PointRow pointRow : pointRows) {
                BackupProtocol.RecoveryPoint.Builder point = BackupProtocol.RecoveryPoint.newBuilder()
                        .setId(pointRow.getDirectorId())
                        .setTimestamp(pointRow.getCreated().toInstant().toString())
                        .setType(BackupProtocol.BackupType.SAAS)
                        .setStatistics(ByteString.copyFrom(getPointStats(pointRow, attributes.get(pointRow.getId()))))
                        .setHint(BackupProtocol.ConfigHint.newBuilder()
                                .setInstanceType(getBackupObjectType(objectRow.getType()).name())
                                .setVersion(StringUtils.isEmpty(pointRow.getVersion()) ? "" : pointRow.getVersion())
                                .setName(objectRow.getName())
                                .setPrincipalName(pointRow.getName())
                                .setMetadata(ByteString.copyFromUtf8(StringUtils.isEmpty(pointRow.getMetadata()) ? "{}" : pointRow.getMetadata())));
                // A previous id is set only when the parent is among this object's completed
                // points; a parent that is not completed leaves the field unset.
                if (StringUtils.notEmpty(pointRow.getParentId()) && directorIds.containsKey(pointRow.getParentId())) {
                    point.setPreviousId(directorIds.get(pointRow.getParentId()));
                }
                summary.addPoints(point);
            }
            content.addBackups(summary);
        }
        return content;
    }

    public static PointAttributeRow createStringPointAttribute(SessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                               AttributeCode code, String value) {
        // The attribute is only built here, with a fresh id and the current time; the caller
        // stores it.
        PointAttributeRow attribute = new PointAttributeRow();
        attribute.setId(newId(sessionFactory, attribute));
        attribute.setPointId(pointRow.getId());
        attribute.setCode(code);
        attribute.setValue(value);
        attribute.setCreated(DatetimeUtils.now());
        return attribute;
    }

    public static PointAttributeRow createLongPointAttribute(SessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                             AttributeCode code, long value) {
        // The number is stored as decimal text, which getPointStats parses back with
        // Long.parseLong.
        return createStringPointAttribute(sessionFactory, pointRow, code, String.valueOf(value));
    }

    public static <T extends Row> void preparePreviousBackups(SessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                              IncrementalBackupDao<T> dao) {
        // Uses a new instance of the DAO's empty row as the filter row and passes no master id
        // map.
        preparePreviousBackups(sessionFactory, pointRow, dao.getEmptyRow().newInstance(), dao, null);
    }

    /**
     * Copies the latest state of the rows matching the filter row, over the parent points of an
     * incremental point, into the DAO's temporary table, where the backup compares and marks them.
     */
    public static <T extends Row> void preparePreviousBackups(SessionFactory<?, ?> sessionFactory, PointRow pointRow, Row filterRow,
                                                              IncrementalBackupDao<T> dao, Map<String, String> masterExternalIds) {
        dao.copyLastSavepointIntoTemp(sessionFactory, pointRow, filterRow, masterExternalIds);
    }

    /**
     * The point of the request's source savepoint.
     */
    public static PointRow getSourceSavepoint(SessionFactory<?, ?> sessionFactory) {
        // The point DAO is queried with the id of the request's source savepoint.
        return sessionFactory.getDaoFactory().getPointDao().get(ProtobufUtil.getSourceSavepoint(sessionFactory).getId());
    }

    /**
     * Stream repositories: fetches the rows' blobs missing locally from the Transporter in one go.
     */
    public static void prepareBlobsForRows(SessionFactory<?, ?> sessionFactory, List<? extends Row> rows, PointRow pointRow,
                                           BlobPrefix prefix) {
        // Nothing is done for an empty row list or for a repository that is not a stream.
        if (rows.isEmpty() || !ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            return;
        }
        // Blob file names are computed per row by the file DAO, then requested in a single
        // prepareFiles call.
        sessionFactory.getDaoFactory().getFileDao().prepareFiles(
                rows.stream().map(row -> sessionFactory.getDaoFactory().getFileDao().getBlobFileName(row)).collect(Collectors.toList()),
                pointRow,
                prefix);
    }

    /**
     * Stream repositories: removes the local copies of the rows' blobs once they are recovered.
     */
    public static void deletedPreparedBlobs(SessionFactory<?, ?> sessionFactory, List<? extends Row> rows, BlobPrefix prefix) {
        // With SessionUtil.KEEP_CACHE set, local copies stay in place; repositories that are not
        // streams have none to remove.
        if (SessionUtil.KEEP_CACHE || !ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            return;
        }
        // Files are removed from the blob path joined with the corrected prefix, one per row under
        // the row's blob file name.
        String folder = String.join("/", SaaS2StreamUtils.getBlobPath(sessionFactory), StringUtils.getCorrectedBlobPrefix(prefix));
        for (Row row : rows) {
            FileUtils.delete(new File(folder, sessionFactory.getDaoFactory().getFileDao().getBlobFileName(row)));
        }
    }
}
