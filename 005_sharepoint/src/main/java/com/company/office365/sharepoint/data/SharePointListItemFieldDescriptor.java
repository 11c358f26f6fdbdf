/*
 * One column value of a list item as read from Graph: the column name, the class name of the JSON
 * element that holds it and the element's JSON text.
 */
package com.company.office365.sharepoint.data;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SharePointListItemFieldDescriptor implements Serializable {

    private static final long serialVersionUID = -3981507512784520318L;

    private String name;
    private String className;
    private String value;
}
