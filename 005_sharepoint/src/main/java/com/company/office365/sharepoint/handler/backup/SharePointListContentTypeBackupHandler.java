/*
 * Backs up the content types of one list.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.IncrementalBackupDao;
import com.company.office365.sharepoint.dao.model.SharePointListContentTypeRow;
import com.company.office365.sharepoint.gate.SharePointDataGate;
import com.company.office365.sharepoint.gate.model.item.SharePointListContentType;
import com.company.office365.sharepoint.handler.SharePointHandler;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean that asks for this handler its own instance. The gate's item
 * type and the saved item type are the same class, so no conversion sits between reading and
 * saving.
 */
@Component
@Scope("prototype")
public class SharePointListContentTypeBackupHandler
        extends AbstractSharePointListDataBackupHandler<SharePointListContentType, SharePointListContentType, SharePointListContentTypeRow>
        implements SharePointHandler<Void> {

    /**
     * The columns of the row that feed its checksum. The row id and point id are not among them,
     * while the site and list ids are.
     */
    private static final int[] SHARE_POINT_LIST_CONTENT_TYPE_CHECKSUM_INDEXES = {
            SharePointListContentTypeRow.EXTERNAL_ID_INDEX, SharePointListContentTypeRow.EXTERNAL_PARENT_ID_INDEX,
            SharePointListContentTypeRow.NAME_INDEX, SharePointListContentTypeRow.DESCRIPTION_INDEX,
            SharePointListContentTypeRow.GROUP_INDEX, SharePointListContentTypeRow.HIDDEN_INDEX,
            SharePointListContentTypeRow.READ_ONLY_INDEX, SharePointListContentTypeRow.SEALED_INDEX,
            SharePointListContentTypeRow.INHERITED_FROM_INDEX, SharePointListContentTypeRow.ORDER_INDEX,
            SharePointListContentTypeRow.COLUMN_LINKS_INDEX, SharePointListContentTypeRow.EXTERNAL_SITE_ID_INDEX,
            SharePointListContentTypeRow.EXTERNAL_LIST_ID_INDEX};

    @Override
    protected SharePointDataGate<SharePointListContentType, SharePointListContentType> getSharePointListDataGate() {
        // The gate comes from the session factory bound by init, so init must run before the base
        // class asks for it.
        return getSessionFactory().getGateFactory().getSharePointListContentTypeGate();
    }

    @Override
    protected IncrementalBackupDao<SharePointListContentTypeRow> getIncrementalBackupDao() {
        return getSessionFactory().getDaoFactory().getSharePointListContentTypeDao();
    }

    @Override
    protected int[] getCheckSumIndexes() {
        return SHARE_POINT_LIST_CONTENT_TYPE_CHECKSUM_INDEXES;
    }

    @Override
    protected Class<SharePointListContentTypeRow> getRowClass() {
        return SharePointListContentTypeRow.class;
    }

    @Override
    protected void setRowFields(SharePointListContentTypeRow row) {
        super.setRowFields(row);
        // This ties each content type row to the backup point in progress, after the base class
        // has filled the other fields.
        row.setPointId(pointRow.getId());
    }

    @Override
    protected int getMaxThreadCount() {
        // The base class reads this limit and the minimum below to decide how the content types of
        // a list are processed in parallel.
        return sharePointPropertyHolder.getListContentTypeBackupMaxThreadCount();
    }

    @Override
    protected int getMinItemCountToBeParalleled() {
        return sharePointPropertyHolder.getMinListContentTypeCountToBeParalleled();
    }
}
