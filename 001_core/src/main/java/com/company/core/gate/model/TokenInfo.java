/*
 * Reply of the OAuth2 token endpoint. expiresIn arrives in seconds; the OAuth2 gate replaces it
 * with the absolute expiry time in milliseconds when it caches the token.
 */
package com.company.core.gate.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class TokenInfo {
    @JsonProperty("token_type")
    private String tokenType;
    @JsonProperty("expires_in")
    private long expiresIn;
    @JsonProperty("ext_expires_in")
    private long extExpiresIn;
    @JsonProperty("access_token")
    private String accessToken;
    private String error;
    @JsonProperty("error_description")
    private String errorDescription;
    @JsonProperty("error_codes")
    private List<Long> errorCodes;
}
