/*
 * Spring bean for the point table; generic row access comes from AbstractDao with the point script
 * folder, and getAllParent walks the parent chain with one single-row lookup per step, each
 * through a filter that holds only the id.
 */
package com.company.core.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.PointDao;
import com.company.core.dao.model.PointRow;
import com.company.product.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class PointDaoImpl extends AbstractDao<PointRow> implements PointDao {
    private static final String PATH_SCRIPT_FOLDER = "com/company/core/script/point/%s";

    public PointDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<PointRow> getAllParent(String pointId) {
        List<PointRow> parents = new ArrayList<>();
        PointRow point = getById(pointId);
        // Stops at a point whose parent id is null or empty, or at a parent id with no row, which
        // is not added; a missing starting point gives an empty list. Example: C with parent B,
        // and B with parent A, gives [B, A].
        while (Objects.nonNull(point) && StringUtils.notEmpty(point.getParentId())) {
            point = getById(point.getParentId());
            if (Objects.nonNull(point)) {
                parents.add(point);
            }
        }
        return parents;
    }

    private PointRow getById(String id) {
        PointRow filter = new PointRow();
        filter.setId(id);
        return get(filter);
    }
}
