/*
 * Graph mailFolder, contactFolder or calendar, one shape for the three. Graph names the parent
 * parentFolderId and the child count childFolderCount; calendars add canEdit, owner and
 * isDefaultCalendar. The item count comes from the expanded PidTagContentCount extended property.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Folder extends BaseResponse {
    @JsonProperty("@removed")
    private Map<String, Object> removed;
    // a calendar's display name is "name"
    @JsonAlias("name")
    private String displayName;
    @JsonProperty("parentFolderId")
    private String parentId;
    private String wellKnownName;
    @JsonProperty("childFolderCount")
    private Long childCount;
    private Boolean canEdit;
    private EmailAddress owner;
    @JsonProperty("isDefaultCalendar")
    private Boolean defaultCalendar;
    private List<ExtendedProperty> singleValueExtendedProperties;

    /**
     * The value of PidTagContentCount when the listing expanded it (Graph names it "Long 0x3602");
     * 0 when it is absent or empty.
     */
    @JsonIgnore
    public long getPidTagContentCount() {
        if (Objects.nonNull(singleValueExtendedProperties)) {
            String id = OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_CONTENT_COUNT);
            for (ExtendedProperty property : singleValueExtendedProperties) {
                if (id.equalsIgnoreCase(property.getId()) && StringUtils.notEmpty(property.getValue())) {
                    return Long.parseLong(property.getValue());
                }
            }
        }
        return 0L;
    }
}
