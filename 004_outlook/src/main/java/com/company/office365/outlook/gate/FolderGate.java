/*
 * Gate to graph mail folders, contact folders and calendars.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.Folder;

public interface FolderGate extends Office365Gate<Folder> {
}
