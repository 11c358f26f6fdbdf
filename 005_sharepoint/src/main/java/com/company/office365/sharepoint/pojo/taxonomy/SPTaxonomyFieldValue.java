/*
 * One managed metadata term of a taxonomy column (Label, TermGuid, WssId).
 */
package com.company.office365.sharepoint.pojo.taxonomy;

import com.company.office365.sharepoint.pojo.SPContainer;

public class SPTaxonomyFieldValue extends SPContainer {

    private static final long serialVersionUID = 5028193711839622415L;
}
