/*
 * Mail body DAO whose row access comes entirely from AbstractDao, pointed at the message body
 * script folder; the lookup by id is MailBodyDao's default method.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.MailBodyDao;
import com.company.office365.outlook.dao.model.MailBodyRow;

import org.springframework.stereotype.Component;

@Component
public class MailBodyDaoImpl extends AbstractDao<MailBodyRow> implements MailBodyDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/message/body/%s";

    public MailBodyDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

}
