/*
 * Pre-raises the session factory's folder and file discovered counters to the active drive item
 * counts stored for the parent point chain. BackupHandler.backupItems calls seed only when drive
 * items were not computed on the size phase. Any failure is logged as a warning and otherwise
 * ignored.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.data.DetailedInfo;
import com.company.office365.onedrive.dao.model.ActiveDriveItemCounts;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.util.List;

/**
 * Seeds the folder and file discovered counters from the previous recovery point.
 */
final class DocumentLibraryDiscoveryBaseline {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private DocumentLibraryDiscoveryBaseline() {
    }

    private static final String MSG_SEEDED = "Seeded document library discovery from the previous recovery point: {} folder(s), {} file(s)";
    private static final String MSG_FAILED = "Could not seed document library discovery from the previous recovery point; progress will be derived from the content walk alone";

    /**
     * Raises the discovered folder and file counters to the active drive item counts of the
     * previous recovery point chain. Does nothing for a point without a parent.
     */
    static void seed(final SharePointSessionFactory<?, ?> sessionFactory, final PointRow pointRow) {
        final String parentPointId = pointRow.getParentId();
        if (StringUtils.isEmpty(parentPointId)) {
            return;
        }
        // Used only for the elapsed log written after a successful seed.
        final long start = DatetimeUtils.nowMillis();
        try {
            // The lookup starts from the parent point id, so the counts cover the previous points
            // and not the point being written.
            final List<String> pointIds = sessionFactory.getDaoFactory().getPointDao()
                    .getAllParentIds(parentPointId);
            final ActiveDriveItemCounts counts =
                    sessionFactory.getDaoFactory().getDriveItemDao().getActiveCounts(pointIds);
            raise(sessionFactory.getDetailedFolders(), counts.getFolderCount());
            raise(sessionFactory.getDetailedFiles(), counts.getFileCount());
            sessionFactory.info(MSG_SEEDED, counts.getFolderCount(), counts.getFileCount());
            sessionFactory.elapsed(start, "Finished seeding document library discovery");
        } catch (final Exception ex) {
            // Seeding is best effort; the backup goes on without it.
            sessionFactory.isAborted();
            sessionFactory.warn(MSG_FAILED);
            CommonException.ignore(ex);
        }
    }

    /**
     * Never lowers the discovered counter: it becomes the larger of its value and the given one.
     */
    private static void raise(final DetailedInfo detailedInfo, final long previousValue) {
        // Zero or negative counts return early and leave the counter untouched.
        if (previousValue <= 0) {
            return;
        }
        // Example: a counter at 40 with a previous value of 25 stays at 40, while a counter at 10
        // becomes 25; accumulateAndGet applies this atomically alongside concurrent updates.
        detailedInfo.getDiscoveredCount().accumulateAndGet(previousValue, Math::max);
    }
}
