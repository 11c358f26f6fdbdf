/*
 * Graph requests on the columns of a list (sites/{site}/lists/{list}/columns).
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.microsoft.graph.models.extensions.ColumnDefinition;

public interface GraphListColumnGate extends Office365Gate<ColumnDefinition> {

    String COLUMN_PATH = "columns";
}
