/*
 * Spring bean for the object table; all reads and writes come from AbstractDao, built with the
 * object script folder pattern, plus ObjectDao's lookup by id.
 */
package com.company.core.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.ObjectDao;
import com.company.core.dao.model.ObjectRow;

import org.springframework.stereotype.Component;

@Component
public class ObjectDaoImpl extends AbstractDao<ObjectRow> implements ObjectDao {
    private static final String PATH_SCRIPT_FOLDER = "com/company/core/script/object/%s";

    public ObjectDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }
}
