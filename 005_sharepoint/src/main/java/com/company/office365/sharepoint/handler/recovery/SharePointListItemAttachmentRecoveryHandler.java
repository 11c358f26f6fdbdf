/*
 * Recovers attachments of a SharePoint list item as a specialization of the generic
 * additional-data handler. It supplies the backup rows, the gate and the field names, and it
 * identifies and displays each attachment by its name. It also stores the source item id and a
 * location so that an attachment that fails is reported as a notification warning that points at
 * the original item.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.data.SharePointListItemAttachmentDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListItemAdditionalDataGate;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointListItemAttachmentRecoveryHandler extends
        AbstractSharePointListItemAdditionalDataRecoveryHandler<SharePointListItemAttachmentDescriptor, SharePointListItemAttachmentRow> {

    static final String MSG_ATTACHMENT_NOT_RECOVERED = "The attachment was not recovered.";

    /**
     * Both fields are used only to fill in the warning raised for an attachment that was not
     * recovered.
     */
    private String sourceListItemEid;
    private String listItemsLocation;

    /**
     * The short form reports failures against the target item id and the site URL, because it
     * passes listItemEid and siteWebUrl as the source id and location.
     */
    @Override
    public void init(SharePointSessionFactory sessionFactory,
                     String siteWebUrl, String listItemEid, String listDisplayName,
                     String listItemId, boolean listItemAdditionalDataExistenceChecking) {
        init(sessionFactory, siteWebUrl, listItemEid, listDisplayName, listItemId,
                listItemAdditionalDataExistenceChecking, listItemEid, siteWebUrl);
    }

    public void init(SharePointSessionFactory sessionFactory,
                     String siteWebUrl, String listItemEid, String listDisplayName,
                     String listItemId, boolean listItemAdditionalDataExistenceChecking,
                     String sourceListItemEid, String listItemsLocation) {
        super.init(sessionFactory, siteWebUrl, listItemEid, listDisplayName, listItemId,
                listItemAdditionalDataExistenceChecking);

        this.sourceListItemEid = sourceListItemEid;
        this.listItemsLocation = listItemsLocation;
    }

    @Override
    protected void onListItemAdditionalDataNotRecovered(String listItemAdditionalDataId,
                                                        SharePointListItemAttachmentRow additionalDataRow) {

        // Adds a warning under error3904 carrying the source item id, the location, the attachment
        // name as the source object, and the error code name, instead of failing the whole item.
        this.getSessionFactory().addWarning(NotificationService.ID.error3904, new ExtendedInfo()
                .setInternalId(sourceListItemEid)
                .setLocation(listItemsLocation)
                .setSourceObject(getListItemAdditionalDataValue(additionalDataRow))
                .setSystemErrorCode(NotificationService.ID.error3904.name())
                .setErrorDescription(MSG_ATTACHMENT_NOT_RECOVERED)); // Additional data of the item was not recovered
    }

    @Override
    protected String getListItemAdditionalDataName() {
        return "attachment";
    }

    /**
     * Id and value names are both "name", because an attachment's name is both its key and the
     * value shown; the two row getters below agree by both returning getName.
     */
    @Override
    protected String getListItemAdditionalDataIdName() {
        return "name";
    }

    @Override
    protected String getListItemAdditionalDataValueName() {
        return "name";
    }

    @Override
    protected String getListItemAdditionalDataValue(SharePointListItemAttachmentRow additionalDataRow) {
        return additionalDataRow.getName();
    }

    @Override
    protected SharePointListItemAdditionalDataGate<
            SharePointListItemAttachmentDescriptor, SharePointListItemAttachmentRow
            > getSharePointListItemAdditionalDataGate() {
        return getSessionFactory().getGateFactory().getSharePointListItemAttachmentGate();
    }

    @Override
    protected String getListItemAdditionalDataId(SharePointListItemAttachmentRow additionalDataRow) {
        return additionalDataRow.getName();
    }

    /**
     * Reads the backed-up attachment rows of one list item for the given recovery point.
     */
    @Override
    protected List<SharePointListItemAttachmentRow> getListItemAdditionalDataRows(PointRow pointRow,
                                                                                  String listItemId) {
        return getSessionFactory().getDaoFactory().getSharePointListItemAttachmentDao().getListItemAttachmentRows(
                pointRow, listItemId);
    }
}
