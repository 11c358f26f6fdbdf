/*
 * Form of the item ids an EWS item backup stores: EWS ids as they are, or REST ids (Graph form).
 */
package com.company.office365.outlook.data;

public enum EwsIdType {
    EWS,
    REST
}
