/*
 * Graph teamsTabConfiguration: what a tab shows.
 */
package com.company.office365.teams.gate.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Unknown JSON properties are skipped on reading and null fields are left out on writing, so a
 * partly filled configuration sends only the fields that are set.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TeamsTabConfiguration implements Serializable {
    private String entityId;
    private String contentUrl;
    private String websiteUrl;
    private String removeUrl;
}
