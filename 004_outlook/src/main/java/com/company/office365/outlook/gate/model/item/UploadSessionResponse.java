/*
 * Graph uploadSession: the URL to send chunks to and the ranges still expected.
 */
package com.company.office365.outlook.gate.model.item;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UploadSessionResponse extends BaseResponse {
    private String uploadUrl;
    private String expirationDateTime;
    private List<String> nextExpectedRanges;
}
