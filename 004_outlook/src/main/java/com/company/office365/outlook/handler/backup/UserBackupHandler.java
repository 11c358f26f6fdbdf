/*
 * Backs up one Outlook user into a backup point. It stamps the user row with the point id, a
 * generated id, ACTIVE status and a checksum over the mail and external id, then saves it and updates the
 * detailed-users counters. voidHandle marks those counters started, runs backupUserItems through
 * TransactionalProvider.wrap, then marks them finished. For incremental points the row is compared
 * with the rows of the last savepoint: a matching row is not saved, a row that matches only on
 * external id is saved as MODIFY, and syncArchiveName carries over or updates the archive name. On a
 * retry, a user already stored with the same point, checksum and external id is not saved again.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.VoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.RepositoryUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.UserDao;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Each instance handles one user; the point and the user row are fixed at construction, and
 * userRow is changed in place during the backup.
 */
public class UserBackupHandler<S extends OutlookSessionFactory<?, ?>> extends VoidHandler<S> {

    @Deprecated
    private static final int[] USER_CHECKSUM_INDEXES      = new int[]{
            // column index by UserRow
            UserRow.DISPLAY_NAME_INDEX, UserRow.GIVEN_NAME_INDEX, UserRow.JOB_TITLE_INDEX, UserRow.MAIL_INDEX,
            UserRow.MOBILE_PHONE_INDEX, UserRow.OFFICE_LOCATION_INDEX, UserRow.PREFERRED_LANGUAGE_INDEX,
            UserRow.SURNAME_INDEX, UserRow.PRINCIPAL_NAME_INDEX, UserRow.EXTERNAL_ID_INDEX
    };
    /**
     * getExistUserRows recomputes the stored rows' checksums with these same indexes, so the
     * checksum comparison in syncArchiveName is like for like.
     */
    public static final  int[] MIN_USER_CHECKSUM_INDEXES = new int[]{
            // column index by UserRow
            UserRow.MAIL_INDEX, UserRow.EXTERNAL_ID_INDEX
    };

    /**
     * Writes only the archive name of UserRow, filtered by id; syncArchiveName fills just the id
     * and the archive name of a fresh row for it.
     */
    private static final DaoCriteria ARCHIVE_NAME_UPDATE = DaoCriteria.newBuilder()
            .setModifyColumns(RowUtils.buildColumns(UserRow.class, UserRow.ARCHIVE_NAME_INDEX))
            .setFilterColumns(RowUtils.buildColumns(UserRow.class, UserRow.ID_INDEX))
            .build();

    private final PointRow pointRow;
    private final UserRow  userRow;

    public UserBackupHandler(PointRow pointRow, UserRow userRow) {
        this.pointRow = pointRow;
        this.userRow = userRow;
    }

    @Override
    protected void voidHandle() {
        getSessionFactory().getDetailedUsers().started();

        TransactionalProvider.wrap(this::backupUserItems, getSessionFactory());

        getSessionFactory().getDetailedUsers().finished();
    }

    private void backupUserItems() {
        // to enable interruption
        getSessionFactory().isAborted();

        UserDao userDao = getSessionFactory().getDaoFactory().getUserDao();

        // Runs before the row is stamped and before the last-savepoint lookup below.
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, userDao);

        getSessionFactory().getDetailedUsers().getDiscoveredCount().incrementAndGet();
        userRow.setPointId(pointRow.getId());
        userRow.generateId(getSessionFactory());
        userRow.setStatus(Status.ACTIVE);
        // Computed after the point id and status are set; both isStoredUser and syncArchiveName
        // compare against this value.
        userRow.setChecksum(RowUtils.checksum(userRow, MIN_USER_CHECKSUM_INDEXES));

        List<UserRow> userRows = new ArrayList<>();

        // при повторной попытке не сохраняем пользователя, если он уже записан
        if (!isStoredUser(userRow)) {
            userRows.add(userRow);
        }

        // The savepoint lookup is keyed on userRows, which is empty when a retry found the user
        // already stored, while syncArchiveName still receives userRow itself.
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            // Достаем всех пользователей из бд по externalIds.
            List<UserRow> existRows = getExistUserRows(userRows);
            getSessionFactory().info("Found \"{}\" users!", existRows.size());

            // Rows already marked DELETE are dropped, so the current user is never matched against
            // a deleted row.
            existRows.removeIf(r -> Objects.equals(r.getStatus(), Status.DELETE));

            // Runs before the comparisons below, so any archive name taken from the previous row
            // is already on userRow when the rows are compared.
            syncArchiveName(userRow, existRows);
            // убираем всех, кто уже есть в базе данных.
            // оставшиеся в списке - новые пользователи и/или пользователи с измененными данными
            userRows.removeIf(u -> RowUtils.contains(existRows, u, UserRow.CHECKSUM_INDEX));

            getSessionFactory().info("Different checksum \"{}\" users!", userRows.size());

            // Проверяем, какие пользователи просто были изменены
            userRows.forEach(u -> {
                // A row that differs from the stored rows on checksum but agrees with one of them
                // on external id is saved as MODIFY; a row that agrees on neither stays ACTIVE as a
                // new user.
                if (RowUtils.contains(existRows, u, UserRow.EXTERNAL_ID_INDEX)) {
                    u.setStatus(Status.MODIFY);
                }
            });

            // Passes the ids of every remaining previous row, whether or not the current user
            // changed.
            userDao.deleteTempLastSavepoint(existRows.stream().map(UserRow::getId).collect(Collectors.toList()));
        }

        getSessionFactory().info("Save \"{}\" users!", userRows.size());
        userDao.save(userRows);
        // Processed grows by one per handler, while saved grows by the number of rows written,
        // which is zero when the user was unchanged or already stored.
        getSessionFactory().getDetailedUsers().getProcessedCount().incrementAndGet();
        getSessionFactory().getDetailedUsers().getSavedCount().addAndGet(userRows.size());

        if (pointRow.getType() == BackupType.INCREMENTAL) {
            // Called only for incremental points, and only after the save.
            userDao.markDeleted();
        }
    }

    /**
     * Looks up last-savepoint rows by the external ids of the given rows, then reloads each full
     * row by its id and recomputes its checksum with MIN_USER_CHECKSUM_INDEXES.
     */
    private List<UserRow> getExistUserRows(List<UserRow> rows) {
        var existRows = getSessionFactory()
                .getDaoFactory()
                .getUserDao()
                .getTempLastSavepoint(rows.stream().map(UserRow::getExternalId).collect(Collectors.toList()));
        return existRows.stream().map(existRow -> {
            var fullRow = getSessionFactory().getDaoFactory().getUserDao().get(existRow.getId());
            // calculate and set checksum for the reloaded row
            fullRow.setChecksum(RowUtils.checksum(fullRow, MIN_USER_CHECKSUM_INDEXES));
            return fullRow;
        }).collect(Collectors.toList());
    }

    /**
     * Берёт прежнее {@link UserRow#getArchiveName()}, если текущее пустое,
     * или обновляет сохранённую строку, если имя архива изменилось при той же контрольной сумме.
     *
     * @param currUserRow Текущее состояние пользовательской строки.
     * @param prevRows    Все пользователи БД из последней резервной копии.
     */
    private void syncArchiveName(UserRow currUserRow, List<UserRow> prevRows) {
        // Only the first previous row with the same external id is used.
        UserRow prevEntry = prevRows.stream()
                .filter(u -> Objects.equals(u.getExternalId(), currUserRow.getExternalId()))
                .findFirst()
                .orElse(null);
        // записи нет - новый пользователь.
        if (Objects.isNull(prevEntry)) {
            return;
        }
        // текущее имя архива пустое - берём прежнее
        if (StringUtils.isEmpty(currUserRow.getArchiveName())) {
            if (StringUtils.notEmpty(prevEntry.getArchiveName())) {
                getSessionFactory().info("Keep the In-Place Archive name \"{}\" of the previous backup", prevEntry.getArchiveName());
                currUserRow.setArchiveName(prevEntry.getArchiveName());
            }
            return;
        }
        // значимые поля не изменились, но имя архива другое - обновляем сохранённую строку
        if (Objects.equals(prevEntry.getChecksum(), currUserRow.getChecksum())) {
            if (!Objects.equals(prevEntry.getArchiveName(), currUserRow.getArchiveName())) {
                getSessionFactory().info("In-Place Archive name changed from \"{}\" to \"{}\", update the stored user row", prevEntry.getArchiveName(), currUserRow.getArchiveName());
                // The fresh row carries only the id and the new name, and ARCHIVE_NAME_UPDATE
                // writes just the archive name column, so the other stored columns are left alone.
                var updatePrevArchiveNameEntry = new UserRow();
                updatePrevArchiveNameEntry.setId(prevEntry.getId());
                updatePrevArchiveNameEntry.setArchiveName(currUserRow.getArchiveName());
                getSessionFactory().getDaoFactory().getUserDao().update(updatePrevArchiveNameEntry, ARCHIVE_NAME_UPDATE);
                // The in-memory previous row is updated as well, so it agrees with the current row
                // for the rest of backupUserItems.
                prevEntry.setArchiveName(currUserRow.getArchiveName());
            }
        }
    }

    private boolean isStoredUser(UserRow userRow) {
        // On the first attempt no lookup is made and the user is always treated as not stored.
        if (getSessionFactory().getRetryingCount().get() == 0) {
            return false;
        }
        // The filter holds the point id, checksum and external id; a hit means an earlier attempt
        // for this point already saved an identical user.
        var userFilter = new UserRow();
        userFilter.setPointId(userRow.getPointId());
        userFilter.setChecksum(userRow.getChecksum());
        userFilter.setExternalId(userRow.getExternalId());
        return Objects.nonNull(getSessionFactory().getDaoFactory().getUserDao().get(userFilter));
    }
}
