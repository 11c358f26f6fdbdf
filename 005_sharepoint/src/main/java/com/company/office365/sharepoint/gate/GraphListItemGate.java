/*
 * Graph requests on the items of a list (sites/{site}/lists/{list}/items).
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.microsoft.graph.models.extensions.ListItem;

public interface GraphListItemGate extends Office365Gate<ListItem> {
}
