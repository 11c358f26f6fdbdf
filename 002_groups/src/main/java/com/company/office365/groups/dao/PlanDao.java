package com.company.office365.groups.dao;

import com.company.office365.groups.dao.model.PlanRow;
import com.company.office365.outlook.dao.OutlookDao;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

/**
 * Planner plan rows.
 */
public interface PlanDao extends OutlookDao<PlanRow> {

    @Override
    default PlanRow get(String planId) {
        PlanRow row = new PlanRow();
        row.setId(planId);
        return get(row);
    }

    /**
     * The latest row of every plan matching the filter row (status condition, point ids, group
     * id); the builder supplies the paging.
     */
    List<PlanRow> getRecursive(PlanRow planRow, DaoCriteria.Builder builder);

}
