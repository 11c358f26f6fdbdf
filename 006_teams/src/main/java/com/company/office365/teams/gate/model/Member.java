/*
 * Graph conversationMember of a team (an aadUserConversationMember); the same object is the body
 * that adds a member (with the user bind) or changes its roles.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Member extends BaseResponse {

    private static final long serialVersionUID = -7379851564617484071L;

    @JsonProperty("@odata.type")
    private String type;
    private List<String> roles;
    private String displayName;
    private String userId;
    private String email;
    @JsonProperty("user@odata.bind")
    private String userBind;
}
