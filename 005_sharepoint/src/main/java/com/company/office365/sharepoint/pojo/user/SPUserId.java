/*
 * The UserId object of a site user: its name id and the issuer of that id.
 */
package com.company.office365.sharepoint.pojo.user;

import com.company.office365.sharepoint.pojo.SPContainer;

public class SPUserId extends SPContainer {

    private static final long serialVersionUID = -6027404616735230193L;
}
