/*
 * Graph attendee of an event: a recipient (emailAddress) with its attendee type (required,
 * optional or resource).
 */
package com.company.office365.outlook.gate.model.item;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Attendee extends Contact {
    private String type;
}
