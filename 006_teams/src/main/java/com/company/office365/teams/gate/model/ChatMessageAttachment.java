/*
 * Graph chatMessageAttachment; a file shared in a channel is a "reference" whose contentUrl points
 * into the team site's Shared Documents.
 */
package com.company.office365.teams.gate.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChatMessageAttachment implements Serializable {
    private String id;
    private String contentType;
    private String contentUrl;
    private String content;
    private String name;
}
