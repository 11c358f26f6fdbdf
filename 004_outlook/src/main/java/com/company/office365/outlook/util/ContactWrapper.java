/*
 * Builds the row for one contact: a ContactRow with its checksum in the given folder, and the
 * contact serialized as the blob. The base path is the contact's Graph path (its photo is read
 * under it); the contact is the EWS source, when the contact came through EWS.
 */
package com.company.office365.outlook.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.util.AbstractWrapper;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.handler.backup.ContactBackupHandler;
import com.company.product.util.ByteUtils;
import com.company.product.util.RowUtils;

import microsoft.exchange.webservices.data.core.service.item.Contact;

public class ContactWrapper extends AbstractWrapper<ContactRow> {
    private String basePath;
    private Contact contact;

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public static ContactWrapper wrap(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, String folderId,
                                      com.company.office365.outlook.gate.model.item.Contact contact) {
        sessionFactory.isAborted();

        ContactRow contactRow = ApplicationContextProvider.getConversionService().convert(contact, ContactRow.class);
        contactRow.generateId(sessionFactory);
        contactRow.setPointId(pointRow.getId());
        contactRow.setStatus(Status.ACTIVE);
        contactRow.setFolderId(folderId);
        contactRow.setChecksum(RowUtils.checksum(contactRow, ContactBackupHandler.CONTACT_CHECKSUM_INDEXES));

        ContactWrapper wrapper = new ContactWrapper();
        wrapper.setItem(contactRow);
        byte[] blob = ByteUtils.bytes(contact);
        wrapper.setBlob(blob);
        wrapper.setSize(blob.length);
        return wrapper;
    }
}
