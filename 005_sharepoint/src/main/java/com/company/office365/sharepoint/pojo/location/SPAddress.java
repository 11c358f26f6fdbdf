/*
 * The address part of a location value (street, city, state, country, postal code).
 */
package com.company.office365.sharepoint.pojo.location;

import com.company.office365.sharepoint.pojo.SPContainer;

public class SPAddress extends SPContainer {

    private static final long serialVersionUID = 7081361845225350946L;
}
