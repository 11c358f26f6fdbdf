/*
 * Spring bean for the point attribute table; row access comes from AbstractDao, built with the
 * point-attribute script folder pattern, and PointAttributeDao adds the per-point getAll filter.
 */
package com.company.core.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.PointAttributeDao;
import com.company.core.dao.model.PointAttributeRow;

import org.springframework.stereotype.Component;

@Component
public class PointAttributeDaoImpl extends AbstractDao<PointAttributeRow> implements PointAttributeDao {
    private static final String PATH_SCRIPT_FOLDER = "com/company/core/script/point-attribute/%s";

    public PointAttributeDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }
}
