/*
 * Graph profilePhoto metadata of a contact or group; only its presence is used (a 404 means no
 * photo), the bytes come from the photo's $value.
 */
package com.company.office365.outlook.gate.model.item;

public class Photo extends BaseResponse {
}
