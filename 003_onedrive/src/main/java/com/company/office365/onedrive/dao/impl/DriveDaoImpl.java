/*
 * Spring DAO for drive rows, built on AbstractDao with a script folder. size loads size.sql from
 * that folder and runs it through the system DAO as a single long-valued query. It binds the point
 * ids as "points" and the drive id as "id".
 */
package com.company.office365.onedrive.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.product.util.SqlUtils;

import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class DriveDaoImpl extends AbstractDao<DriveRow> implements DriveDao {

    /**
     * %s takes the script file name, for example "size.sql".
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/onedrive/script/drive/%s";

    public DriveDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public Long size(String id, List<String> pointIds) {
        // Same parameter names as the drive item size script.
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("points", pointIds);
        params.addValue("id", id);
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(SqlUtils.loadScript(getScriptPath(), "size.sql"),
                params, long.class);
    }

}
