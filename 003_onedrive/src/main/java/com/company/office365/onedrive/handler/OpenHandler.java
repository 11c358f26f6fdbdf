/*
 * Answers an open request with the drives of the source savepoint. The savepoint's PointRow is
 * loaded and every drive row of its chain is read. Each row's used size is recalculated for that
 * point and the row is turned into a protobuf entry. The built OneDriveInfo is set as the Office
 * 365 part of the session status's Java response.
 */
package com.company.office365.onedrive.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.product.util.CommonUtils;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

/**
 * OPEN_EXCHANGE: answers with the drives stored in the source savepoint.
 */
public class OpenHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    @Override
    protected void voidHandle() {
        // This sets the Java part of the status, and the drive list built by getDriveRow is the
        // whole answer.
        getSessionFactory().getStatus().setJava(PrimaryProtocol.Status.JavaResponse.newBuilder()
                .setOffice365(JavaProtocol.Office365Info.newBuilder().setOneDrive(getDriveRow(getSessionFactory()))));
    }

    /**
     * One entry per active drive of the source savepoint's chain, its size being the size of the
     * files stored for it.
     */
    public static JavaProtocol.Office365Info.OneDriveInfo.Builder getDriveRow(OneDriveSessionFactory<?, ?> sessionFactory) {
        // The request's source savepoint id picks the point whose chain of drives is read.
        String savepointId = ProtobufUtil.getSourceSavepoint(sessionFactory).getId();
        PointRow pointRow = sessionFactory.getDaoFactory().getPointDao().get(savepointId);
        JavaProtocol.Office365Info.OneDriveInfo.Builder builder = JavaProtocol.Office365Info.OneDriveInfo.newBuilder();
        for (DriveRow driveRow : sessionFactory.getDaoFactory().getDriveDao().getRecursiveFull(pointRow, DriveDao.EMPTY_CRITERIA)) {
            // recalculateSize runs before conversion so getUsedSize reflects the files stored for
            // this point, and a null used size is reported as 0.
            OneDriveUtil.recalculateSize(sessionFactory, driveRow, pointRow.getId());
            builder.addDrive(OneDriveUtil.driveToProtobuf(driveRow)
                    .setSize(CommonUtils.valueOrDefault(driveRow.getUsedSize(), 0L)));
        }
        return builder;
    }
}
