/*
 * Answers a search request against the source savepoint with drives and drive items whose names
 * match the request's filters. Leading slashes are trimmed from the search folder. With nothing
 * left, matching drives are added and every drive of the point's chain is searched. Otherwise the
 * last path segment, a vid, is split into table prefix and id to pick either one drive or one
 * folder within a drive. Items are then gathered drive by drive until the response holds limit
 * entries, and each item gets its full vid path as id.
 */
package com.company.office365.onedrive.handler;

import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * SEARCH_EXCHANGE: finds drive items by name (filter key "name") in the source savepoint. The
 * search folder is the vid path of a drive or folder, as OPEN and earlier searches give it; the
 * last vid decides where to look: a drive is searched whole, a folder by its direct children.
 * Without a folder, matching drives are listed and every drive is searched. Results carry their
 * full vid path as id.
 */
public class SearchHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    @Override
    protected void voidHandle() {
        OlrProtocol.ExchangeSearch search = ProtobufUtil.getSearch(getSessionFactory());
        // A limit of zero or less falls back to the DAO's default limit, so a request without a
        // limit still gets a bounded answer.
        int limit = search.getLimit() > 0 ? search.getLimit() : IncrementalBackupDao.DEFAULT_LIMIT;
        // The same filter list is applied to drives and to items.
        List<OlrProtocol.ExchangeSearch.StringFilter> filters = search.getMessagesList();

        PointRow pointRow = getSessionFactory().getDaoFactory().getPointDao()
                .get(ProtobufUtil.getSourceSavepoint(getSessionFactory()).getId());
        JavaProtocol.Office365Info.OneDriveInfo.Builder builder = JavaProtocol.Office365Info.OneDriveInfo.newBuilder();

        String path = CommonUtils.valueOrEmpty(search.getFolder());
        // Stripping every leading slash makes "/x/y" and "x/y" read the same.
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        List<DriveRow> driveRows = new ArrayList<>();
        // null means items are not restricted to one folder's children, and it is set only when
        // the last vid names a folder.
        String parentId = null;
        if (StringUtils.isEmpty(path)) {
            // Matching drives are entries of the same builder, so they use up part of the limit
            // before any item is added.
            builder.addAllDrive(OneDriveUtil.getDriveRows(getSessionFactory(), filters, limit));
            driveRows.addAll(getSessionFactory().getDaoFactory().getDriveDao().getRecursiveFull(pointRow, DriveDao.EMPTY_CRITERIA));
        } else {
            // For a path ending in ".../<vid>", only that last segment is read, and earlier
            // segments do not affect where the search looks.
            String vid = path.substring(path.lastIndexOf('/') + 1);
            String id = RowUtils.getVidId(vid);
            // The vid prefix is compared with each row class's table name to tell a drive from a
            // folder, and any other prefix fails with the folder text as the client sent it.
            if (Objects.equals(DriveRow.TABLE_NAME, RowUtils.getVidPrefix(vid))) {
                driveRows.add(getSessionFactory().getDaoFactory().getDriveDao().get(id));
            } else if (Objects.equals(DriveItemRow.TABLE_NAME, RowUtils.getVidPrefix(vid))) {
                DriveItemRow folderRow = getSessionFactory().getDaoFactory().getDriveItemDao().get(id);
                // The folder's drive is loaded so item paths can be built from it, and the folder
                // id becomes the parent filter so only its direct children match.
                driveRows.add(getSessionFactory().getDaoFactory().getDriveDao().get(folderRow.getDriveId()));
                parentId = folderRow.getId();
            } else {
                throw CommonException.build("Unknown search folder \"%s\"", search.getFolder());
            }
        }

        for (DriveRow driveRow : driveRows) {
            // Checking before each drive and before each item keeps the response at no more than
            // limit entries.
            if (builder.getDriveCount() >= limit) {
                break;
            }
            for (DriveItemRow driveItemRow : OneDriveUtil.getDriveItemRows(getSessionFactory(), filters, driveRow.getId(), parentId,
                    limit - builder.getDriveCount())) {
                if (builder.getDriveCount() >= limit) {
                    break;
                }
                builder.addDrive(OneDriveUtil.driveItemToProtobuf(driveItemRow)
                        .setId(OneDriveUtil.getFullDriveItemPathVid(getSessionFactory(), driveItemRow, driveRow)));
            }
        }

        getSessionFactory().getStatus().setJava(PrimaryProtocol.Status.JavaResponse.newBuilder()
                .setOffice365(JavaProtocol.Office365Info.newBuilder().setOneDrive(builder)));
    }
}
