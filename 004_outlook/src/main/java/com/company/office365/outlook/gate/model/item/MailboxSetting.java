/*
 * Graph (beta) mailboxSettings of a user; userPurposeV2 tells a shared mailbox from a user one.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MailboxSetting extends BaseResponse {
    @JsonProperty("userPurposeV2")
    private UserPurposeType userPurposeV2;
}
