/*
 * Graph OneNote notebook, section or page.
 */
package com.company.office365.outlook.gate.model.item;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OneNote extends BaseResponse {
    private String displayName;
}
