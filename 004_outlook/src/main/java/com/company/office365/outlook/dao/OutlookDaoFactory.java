/*
 * Gives callers the twelve Outlook DAOs. Each getter asks the inherited getInstance for one
 * implementation class and returns it as that DAO's interface, so callers never name the
 * implementation classes. The factory is prototype-scoped, so each injection point gets its own
 * factory object, and DaoFactory's type parameter ties it to an OutlookSessionFactory.
 */
package com.company.office365.outlook.dao;

import com.company.core.dao.DaoFactory;
import com.company.office365.outlook.dao.impl.AttendeeDaoImpl;
import com.company.office365.outlook.dao.impl.CalendarAttachmentDaoImpl;
import com.company.office365.outlook.dao.impl.CalendarBodyDaoImpl;
import com.company.office365.outlook.dao.impl.CalendarDaoImpl;
import com.company.office365.outlook.dao.impl.ContactDaoImpl;
import com.company.office365.outlook.dao.impl.FolderDaoImpl;
import com.company.office365.outlook.dao.impl.MailAttachmentDaoImpl;
import com.company.office365.outlook.dao.impl.MailBodyDaoImpl;
import com.company.office365.outlook.dao.impl.MessageDaoImpl;
import com.company.office365.outlook.dao.impl.OneNoteDaoImpl;
import com.company.office365.outlook.dao.impl.RecipientDaoImpl;
import com.company.office365.outlook.dao.impl.UserDaoImpl;
import com.company.office365.outlook.data.OutlookSessionFactory;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype-scoped factory that hands out the Outlook DAOs through the inherited getInstance.
 */
@Component
@Scope("prototype")
public class OutlookDaoFactory extends DaoFactory<OutlookSessionFactory<?, ?>> {

    /**
     * getInstance is given the implementation class and returns an instance of that class, which
     * is why it can be returned as the interface without a cast.
     */
    public UserDao getUserDao() {
        return getInstance(UserDaoImpl.class);
    }

    public FolderDao getFolderDao() {
        return getInstance(FolderDaoImpl.class);
    }

    public MessageDao getMessageDao() {
        return getInstance(MessageDaoImpl.class);
    }

    public CalendarDao getCalendarDao() {
        return getInstance(CalendarDaoImpl.class);
    }

    public ContactDao getContactDao() {
        return getInstance(ContactDaoImpl.class);
    }

    public MailAttachmentDao getMailAttachmentDao() {
        return getInstance(MailAttachmentDaoImpl.class);
    }

    public CalendarAttachmentDao getCalendarAttachmentDao() {
        return getInstance(CalendarAttachmentDaoImpl.class);
    }

    /**
     * The recipient and attendee DAOs each add a getRows over owner ids that returns an empty list
     * when given an empty collection.
     */
    public RecipientDao getRecipientDao() {
        return getInstance(RecipientDaoImpl.class);
    }

    public AttendeeDao getAttendeeDao() {
        return getInstance(AttendeeDaoImpl.class);
    }

    public MailBodyDao getMailBodyDao() {
        return getInstance(MailBodyDaoImpl.class);
    }

    public CalendarBodyDao getCalendarBodyDao() {
        return getInstance(CalendarBodyDaoImpl.class);
    }

    public OneNoteDao getOneNoteDao() {
        return getInstance(OneNoteDaoImpl.class);
    }

}
