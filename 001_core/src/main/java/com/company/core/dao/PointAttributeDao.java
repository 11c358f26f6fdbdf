/*
 * Reads all attribute rows of one recovery point by filtering on the point id alone, so the other
 * unset columns do not narrow the match.
 */
package com.company.core.dao;

import com.company.core.dao.model.PointAttributeRow;

import java.util.List;

public interface PointAttributeDao extends Dao<PointAttributeRow> {

    default List<PointAttributeRow> getAll(String pointId) {
        PointAttributeRow filter = new PointAttributeRow();
        filter.setPointId(pointId);
        return getRows(filter);
    }
}
