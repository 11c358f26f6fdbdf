/*
 * Group DAO that only supplies its script folder to AbstractDao; everything else comes from the
 * parent and GroupDao's default get.
 */
package com.company.office365.groups.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.groups.dao.GroupDao;
import com.company.office365.groups.dao.model.GroupRow;

import org.springframework.stereotype.Component;

@Component
public class GroupDaoImpl extends AbstractDao<GroupRow> implements GroupDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/groups/script/group/%s";

    public GroupDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

}
