/*
 * The error object of a failed SharePoint REST call: {"error":{"code":..,"message":{"value":..}}}.
 */
package com.company.office365.sharepoint.pojo.error;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Holds the code and the message of the error object; unknown properties are skipped at both
 * levels, so extra fields in the error do not fail the mapping.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SPErrorMessage implements Serializable {

    private static final long serialVersionUID = -3342905162851873185L;

    private String code;
    private Message message;

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Message implements Serializable {

        private static final long serialVersionUID = 7215530873826044312L;

        /**
         * The language tag and the text of the error message.
         */
        private String lang;
        private String value;
    }
}
