/*
 * Graph chatMessageFromIdentitySet: the user, application or conversation that sent a message.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.User;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MessageIdentity implements Serializable {
    private User user;
    private Identity application;
    private Identity conversation;

    /**
     * Graph identity of an application or a conversation.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Identity implements Serializable {
        private String id;
        private String displayName;
    }
}
