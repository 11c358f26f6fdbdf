/*
 * Loads the SharePoint drive-item query for counting active items per container from its own
 * script folder.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.office365.onedrive.dao.impl.DriveItemDaoImpl;
import com.company.product.util.SqlUtils;

import org.springframework.stereotype.Component;

@Component
public class SharePointDriveItemDaoImpl extends DriveItemDaoImpl {

  private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/drive-item/%s";

  /**
   * The folder pattern and the script name are passed separately to SqlUtils.loadScript.
   */
  protected String getActiveCountQuery() {
    return SqlUtils.loadScript(PATH_SCRIPT_FOLDER, "select-active-count-by-container.sql");
  }

}
