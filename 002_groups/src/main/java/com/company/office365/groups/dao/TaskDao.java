package com.company.office365.groups.dao;

import com.company.office365.groups.dao.model.TaskRow;
import com.company.office365.outlook.dao.OutlookDao;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

/**
 * Planner task rows.
 */
public interface TaskDao extends OutlookDao<TaskRow> {

    @Override
    default TaskRow get(String taskId) {
        TaskRow row = new TaskRow();
        row.setId(taskId);
        return get(row);
    }

    /**
     * The latest row of every task matching the filter row (status condition, point ids, plan
     * id); the builder supplies the paging.
     */
    List<TaskRow> getRecursive(TaskRow taskRow, DaoCriteria.Builder builder);

}
