/*
 * Recovers the comments of a SharePoint list item, identified by their ids and shown by their
 * text.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemCommentRow;
import com.company.office365.sharepoint.data.SharePointListItemCommentDescriptor;
import com.company.office365.sharepoint.gate.SharePointListItemAdditionalDataGate;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Supplies the comment-specific pieces to the shared additional-data recovery. These are the entry
 * name "comment", the "id" and "text" keys, and the comment gate. The class also says how a saved
 * comment row gives its external id and text, and how the rows of one list item are found.
 */
@Component
@Scope("prototype")
public class SharePointListItemCommentRecoveryHandler extends
        AbstractSharePointListItemAdditionalDataRecoveryHandler<SharePointListItemCommentDescriptor, SharePointListItemCommentRow> {

    @Override
    protected String getListItemAdditionalDataName() {
        return "comment";
    }

    @Override
    protected String getListItemAdditionalDataIdName() {
        return "id";
    }

    @Override
    protected String getListItemAdditionalDataValueName() {
        return "text";
    }

    @Override
    protected String getListItemAdditionalDataValue(SharePointListItemCommentRow additionalDataRow) {
        return additionalDataRow.getText();
    }

    @Override
    protected SharePointListItemAdditionalDataGate<SharePointListItemCommentDescriptor, SharePointListItemCommentRow> getSharePointListItemAdditionalDataGate() {
        return getSessionFactory().getGateFactory().getSharePointListItemCommentGate();
    }

    @Override
    protected String getListItemAdditionalDataId(SharePointListItemCommentRow additionalDataRow) {
        // The external comment id, not the row id, is what the shared recovery sends as a
        // comment's id.
        return additionalDataRow.getExternalCommentId();
    }

    /**
     * The comments saved with one list item row.
     */
    @Override
    protected List<SharePointListItemCommentRow> getListItemAdditionalDataRows(PointRow pointRow, String listItemId) {
        // Only the list item id is set on the filter, so the DAO returns the comment rows carrying
        // that id.
        SharePointListItemCommentRow filter = new SharePointListItemCommentRow();
        filter.setListItemId(listItemId);
        return getSessionFactory().getDaoFactory().getSharePointListItemCommentDao().getRows(filter);
    }
}
