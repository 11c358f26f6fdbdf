/*
 * Backs up the OneNote notebooks, sections and pages of the backup owner (a user, or another
 * owner whose DAO and column indexes are given) into the point: one OneNoteRow per Graph item, with
 * the item's JSON as its OFFICE365_ONE_NOTE blob. The owner is the row the session caches under
 * its class; a deleted owner has no OneNote to back up.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.OneNoteType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.OneNote;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;
import com.company.product.util.ByteUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * T is the owner's row type. Owner columns are read by index through getGenericColumnValue, so one
 * handler can serve any owner table.
 */
public class BackupOneNoteHandler<T extends Row> extends AbstractVoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * Page size sent with each Graph request; the rows of each page are saved with one saveTotal
     * call.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Columns hashed into the checksum. The generated id, point id and status are left out, so the
     * same item seen again gets the same checksum.
     */
    private static final int[] ONE_NOTE_CHECKSUM_INDEXES = {OneNoteRow.EXTERNAL_ID_INDEX, OneNoteRow.OWNER_ID_INDEX,
            OneNoteRow.DISPLAY_NAME_INDEX, OneNoteRow.TYPE_INDEX};

    private final PointRow pointRow;
    /**
     * Graph path segment of the owner kind, e.g. "users".
     */
    private final String ownerPath;
    private final int ownerStatusIndex;
    /**
     * ownerStatusIndex, ownerIdIndex and ownerExternalIdIndex are column indexes into T, used only
     * through getGenericColumnValue.
     */
    private final int ownerIdIndex;
    private final int ownerExternalIdIndex;
    private final Dao<T> ownerDao;

    public BackupOneNoteHandler(PointRow pointRow, String ownerPath, int ownerStatusIndex, int ownerIdIndex,
                                int ownerExternalIdIndex, Dao<T> ownerDao) {
        this.pointRow = pointRow;
        this.ownerPath = ownerPath;
        this.ownerStatusIndex = ownerStatusIndex;
        this.ownerIdIndex = ownerIdIndex;
        this.ownerExternalIdIndex = ownerExternalIdIndex;
        this.ownerDao = ownerDao;
    }

    @Override
    protected void voidHandle() {
        // The session cache is keyed by the owner's row class, taken here from the DAO's empty
        // row; null means no owner is cached for this run.
        T owner = getSessionFactory().peekCachedValue(ownerDao.getEmptyRow().getClass());
        if (Objects.isNull(owner) || Objects.equals(Status.DELETE, owner.getGenericColumnValue(ownerStatusIndex))) {
            return;
        }
        // Each OneNoteType is backed up in turn. The owner's repository id goes into the rows, and
        // its external id into the Graph path.
        for (OneNoteType type : OneNoteType.values()) {
            backup(type, owner.getGenericColumnValue(ownerIdIndex), owner.getGenericColumnValue(ownerExternalIdIndex));
        }
    }

    private void backup(OneNoteType type, String ownerId, String ownerExternalId) {
        DetailedInfo detailedInfo = OutlookUtil.getOneNoteDetailedInfo(getSessionFactory(), type);
        // The type's DetailedInfo is started here and finished in the finally, even when a page
        // request or a save throws.
        detailedInfo.started();
        try {
            // The path joins owner kind, owner external id, "onenote" and the type's segment, e.g.
            // users/<externalId>/onenote/<segment>.
            IteratorGate<OneNote> iteratorGate = getSessionFactory().getGateFactory().getOneNoteGate().bind(
                    Office365Util.createCriteriaV1(String.join("/", ownerPath, ownerExternalId, "onenote",
                            OutlookUtil.getOneNotePath(type)), PAGE_SIZE));
            while (iteratorGate.hasNext()) {
                // The session's abort state is checked once per page, before the next page is
                // read.
                getSessionFactory().isAborted();
                List<OneNote> oneNotes = iteratorGate.next();
                detailedInfo.getDiscoveredCount().addAndGet(oneNotes.size());
                List<OneNoteRow> rows = new ArrayList<>();
                for (OneNote oneNote : oneNotes) {
                    OneNoteRow row = new OneNoteRow();
                    // The id is generated before the blob save, which receives the row.
                    row.generateId(getSessionFactory());
                    row.setExternalId(oneNote.getId());
                    row.setOwnerId(ownerId);
                    // The display name is corrected against the type's maximum name length, with
                    // "" as the fallback argument.
                    row.setDisplayName(StringUtils.correctValue(oneNote.getDisplayName(), "",
                            OutlookUtil.getMaxOneNoteNameLength(type)));
                    row.setType(type);
                    row.setPointId(pointRow.getId());
                    row.setStatus(Status.ACTIVE);
                    // The checksum is computed only after all four hashed columns are set.
                    row.setChecksum(RowUtils.checksum(row, ONE_NOTE_CHECKSUM_INDEXES));
                    // The blob save returns a size, which is added to the session's processed
                    // size.
                    getSessionFactory().getProcessedSize().addAndGet(getSessionFactory().getDaoFactory().getFileDao()
                            .save(ByteUtils.bytes(oneNote), pointRow, row, BlobPrefix.OFFICE365_ONE_NOTE));
                    detailedInfo.getProcessedCount().incrementAndGet();
                    rows.add(row);
                }
                // The saved count grows by what saveTotal returns for the page, while the
                // discovered and processed counts come from the page itself.
                detailedInfo.getSavedCount().addAndGet(getSessionFactory().getDaoFactory().getOneNoteDao().saveTotal(rows));
            }
        } finally {
            detailedInfo.finished();
        }
    }
}
