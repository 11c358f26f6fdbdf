/*
 * Each getter passes one concrete DAO class to the inherited getInstance and returns the result
 * typed as its interface, so callers get the interface's default get(String), which wraps the id
 * in an empty row.
 */
package com.company.office365.groups.dao;

import com.company.office365.groups.dao.impl.GroupDaoImpl;
import com.company.office365.groups.dao.impl.PlanDaoImpl;
import com.company.office365.groups.dao.impl.PostDaoImpl;
import com.company.office365.groups.dao.impl.TaskDaoImpl;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype-scoped factory that hands out the Groups DAOs, besides the OneDrive and Outlook ones,
 * through the inherited getInstance.
 */
@Component
@Scope("prototype")
public class GroupsDaoFactory extends OneDriveDaoFactory {

    public GroupDao getGroupDao() {
        return getInstance(GroupDaoImpl.class);
    }

    public PostDao getPostDao() {
        return getInstance(PostDaoImpl.class);
    }

    /**
     * PlanDao adds getRecursive, for which PlanDaoImpl builds a nested select.
     */
    public PlanDao getPlanDao() {
        return getInstance(PlanDaoImpl.class);
    }

    public TaskDao getTaskDao() {
        return getInstance(TaskDaoImpl.class);
    }

}
