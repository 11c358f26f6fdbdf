/*
 * Declares folder access: a lookup by id, recursive counting, two recursive listings
 * (getRecursiveAll and getRecursiveByParent), an alive count over point and folder ids, and a root
 * folder lookup per user id.
 */
package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.FolderRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

public interface FolderDao extends OutlookDao<FolderRow> {

    default FolderRow get(String folderId) {
        FolderRow folderRow = new FolderRow();
        folderRow.setId(folderId);
        return get(folderRow);
    }

    long getRecursiveCount(FolderRow folderRow);

    long getAliveCount(List<String> pointIds, List<String> folderIds);

    List<FolderRow> getRecursiveAll(FolderRow folderRow, DaoCriteria.Builder builder);

    List<FolderRow> getRecursiveByParent(FolderRow folderRow, DaoCriteria.Builder builder);

    FolderRow getRootFolder(String userId);

}
