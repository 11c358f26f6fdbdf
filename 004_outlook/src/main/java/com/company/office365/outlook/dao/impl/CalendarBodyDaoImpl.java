/*
 * Calendar body DAO whose row access comes entirely from AbstractDao, pointed at the calendar body
 * script folder; the lookup by id is CalendarBodyDao's default method.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.CalendarBodyDao;
import com.company.office365.outlook.dao.model.CalendarBodyRow;

import org.springframework.stereotype.Component;

@Component
public class CalendarBodyDaoImpl extends AbstractDao<CalendarBodyRow> implements CalendarBodyDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/calendar/body/%s";

    public CalendarBodyDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

}
