/*
 * Declares data access for drive item rows, adding OneDrive queries to OutlookDao. The default
 * methods choose a named SQL script and bind one keyed parameter, passing it with the point row to
 * getRowList or getFirstRow; the abstract methods are left to the implementation. Root queries key
 * on DriveId, while child and active-item queries key on ParentDriveItemId.
 */
package com.company.office365.onedrive.dao;

import com.company.core.dao.model.PointRow;
import com.company.office365.onedrive.dao.model.ActiveDriveItemCounts;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.outlook.dao.OutlookDao;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

public interface DriveItemDao extends OutlookDao<DriveItemRow> {

    /**
     * Script file names; the implementation loads the count script by this name from its own
     * script folder.
     */
    String SCRIPT_NAME_SELECT_RECURSIVE_NULL = "select-recursive-null.sql";
    String SCRIPT_NAME_SELECT_RECURSIVE = "select-recursive.sql";
    String SCRIPT_NAME_SELECT_ACTIVE_ITEMS = "select-active-items.sql";
    String SCRIPT_NAME_SELECT_ACTIVE_ROOT_ITEMS = "select-active-root-items.sql";
    String SCRIPT_NAME_SELECT_BY_EXTERNAL_DRIVE_ITEM_ID = "select-by-external-drive-item-id.sql";
    String SCRIPT_NAME_SELECT_ACTIVE_COUNT_BY_CONTAINER = "select-active-count-by-container.sql";

    /**
     * Wraps the id in an otherwise empty row and hands it to the row-based get, so the lookup
     * rests on the id alone.
     */
    @Override
    default DriveItemRow get(String driveItemId) {
        DriveItemRow row = new DriveItemRow();
        row.setId(driveItemId);
        return get(row);
    }

    long getRecursiveCount(List<PointRow> pointRows, String driveItemId);

    ActiveDriveItemCounts getActiveCounts(List<String> pointIds);

    default List<DriveItemRow> getRootDriveItemRows(PointRow pointRow, String driveId, DaoCriteria daoCriteria) {
        return getRowList(SCRIPT_NAME_SELECT_RECURSIVE_NULL, pointRow, "DriveId", driveId, daoCriteria);
    }

    /**
     * Runs the same root query with EMPTY_CRITERIA for callers that supply no criteria.
     */
    default List<DriveItemRow> getRootDriveItemRows(PointRow pointRow, String driveId) {
        return getRootDriveItemRows(pointRow, driveId, EMPTY_CRITERIA);
    }

    default List<DriveItemRow> getChildrenDriveItemRows(PointRow pointRow, String parentDriveItemId, DaoCriteria daoCriteria) {
        return getRowList(SCRIPT_NAME_SELECT_RECURSIVE, pointRow, "ParentDriveItemId", parentDriveItemId, daoCriteria);
    }

    /**
     * Unlike the children query, both active-item queries take no criteria.
     */
    default List<DriveItemRow> getActiveItemRows(PointRow pointRow, String parentDriveItemId) {
        return getRowList(SCRIPT_NAME_SELECT_ACTIVE_ITEMS, pointRow, "ParentDriveItemId", parentDriveItemId);
    }

    default List<DriveItemRow> getActiveRootItemRows(PointRow pointRow, String driveId) {
        return getRowList(SCRIPT_NAME_SELECT_ACTIVE_ROOT_ITEMS, pointRow, "DriveId", driveId);
    }

    /**
     * Returns a single row through getFirstRow rather than a list.
     */
    default DriveItemRow getByExternalDriveItemId(PointRow pointRow, String externalDriveItemId) {
        return getFirstRow(SCRIPT_NAME_SELECT_BY_EXTERNAL_DRIVE_ITEM_ID, pointRow, "ExternalDriveItemId", externalDriveItemId);
    }

    List<DriveItemRow> search(DriveItemRow driveItemRow);

    Long size(String id, List<String> pointIds);

    List<DriveItemRow> getRecursive(DriveItemRow driveItemRow, DaoCriteria.Builder daoCriteria);

}
