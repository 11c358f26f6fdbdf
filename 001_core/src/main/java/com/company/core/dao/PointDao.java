package com.company.core.dao;

import com.company.core.dao.model.PointRow;

import java.util.List;
import java.util.stream.Collectors;

public interface PointDao extends Dao<PointRow> {

    /**
     * The point whose director id is given; requests name recovery points by the director id the
     * backup reported.
     */
    default PointRow get(String directorId) {
        PointRow filter = new PointRow();
        filter.setDirectorId(directorId);
        return get(filter);
    }

    /**
     * The chain of parent points of the point, nearest first, without the point itself; the list
     * is mutable.
     */
    List<PointRow> getAllParent(String pointId);

    /**
     * The id of the point followed by the ids of its parents.
     */
    default List<String> getAllParentIds(String pointId) {
        List<String> ids = getAllParent(pointId).stream().map(PointRow::getId).collect(Collectors.toList());
        ids.addFirst(pointId);
        return ids;
    }
}
