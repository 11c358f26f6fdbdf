/*
 * Reads the permission returned for a new sharing link. Unknown JSON fields are ignored both at
 * the top level and inside link.
 */
package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of createLink: the permission whose "link" carries the sharing URL.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateSharingLinkResponse extends BaseResponse {

    private static final long serialVersionUID = -4377804686218339101L;

    private Link link;

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Link implements Serializable {

        private static final long serialVersionUID = 6913458020675133416L;

        /**
         * The type and scope come back as plain strings, not as the enums of the request.
         */
        private String type;
        private String scope;
        /**
         * Holds the URL of the created link.
         */
        private String webUrl;
    }
}
