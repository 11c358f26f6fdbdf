/*
 * Saves the comments of a saved list item as rows of the item row.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.office365.sharepoint.dao.model.SharePointListItemCommentRow;
import com.company.office365.sharepoint.data.SharePointListItemCommentDescriptor;
import com.company.office365.sharepoint.gate.SharePointListItemAdditionalDataGate;
import com.company.product.util.StringUtils;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean that asks for this handler its own instance. The rows are built
 * one by one in createRow, and all rows of an item are stored in saveRows.
 */
@Component
@Scope("prototype")
public class SharePointListItemCommentBackupHandler
        extends AbstractSharePointListItemAdditionalDataBackupHandler<SharePointListItemCommentDescriptor, SharePointListItemCommentRow> {

    @Override
    protected SharePointListItemAdditionalDataGate<SharePointListItemCommentDescriptor, SharePointListItemCommentRow> getListItemAdditionalDataGate() {
        return getSessionFactory().getGateFactory().getSharePointListItemCommentGate();
    }

    @Override
    protected SharePointListItemCommentRow createRow(SharePointListItemCommentDescriptor descriptor) {
        SharePointListItemCommentRow row = new SharePointListItemCommentRow();
        row.setListItemId(listItemId.get());
        row.setExternalCommentId(descriptor.getId());
        row.setText(descriptor.getText());
        // The email is preferred, and the display name is the fallback when the email is empty.
        row.setAuthor(StringUtils.notEmpty(descriptor.getAuthorEmail()) ? descriptor.getAuthorEmail() : descriptor.getAuthorName());
        // The date is parsed as an offset date-time such as 2020-01-01T10:00:00Z. An empty value
        // gives null, and text in another format makes parse throw.
        row.setCreated(StringUtils.notEmpty(descriptor.getCreatedDate())
                ? Timestamp.from(OffsetDateTime.parse(descriptor.getCreatedDate()).toInstant()) : null);
        row.setPointId(pointRow.get().getId());
        return row;
    }

    @Override
    protected void saveRows(List<SharePointListItemCommentRow> rows, List<SharePointListItemCommentDescriptor> descriptors) {
        // Only the rows are stored. The descriptors are not needed here, because comments have no
        // content to fetch.
        getSessionFactory().getDaoFactory().getSharePointListItemCommentDao().save(rows);
    }
}
