/*
 * Maps groups between the Group DTO and the stored GroupRow in both directions. List fields are
 * kept in the row as comma-joined strings: dto2row joins GroupTypes and CreationOptions with
 * commas, and row2dto splits them again. For example, ["Unified"] is stored as "Unified", and
 * "Unified,DynamicMembership" reads back as a two-entry list. Dates become row values through
 * DatetimeUtils.getDateTimeZone, and reading a row restores only the display and flag fields plus
 * expiration.
 */
package com.company.office365.groups.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.gate.model.Group;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.util.Arrays;
import java.util.Objects;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class GroupConverter extends AbstractConverter<Group, GroupRow> {
    @Override
    protected Converter<GroupRow, Group> row2dto() {
        return new Converter<GroupRow, Group>() {
            @Override
            public Group convert(GroupRow row) {
                final Group dto = new Group();
                dto.setTheme(row.getTheme());
                dto.setVisibility(row.getVisibility());
                dto.setMailEnabled(row.isMailEnabled());
                dto.setDisplayName(row.getDisplayName());
                dto.setDescription(row.getDescription());
                dto.setExpirationDateTime(row.getExpired());
                dto.setSecurityEnabled(row.isSecurityEnabled());
                // When StringUtils.notEmpty rejects the stored string, GroupTypes is left unset
                // rather than split; creation options follow the same rule below.
                if(StringUtils.notEmpty(row.getTypes()))
                    dto.setGroupTypes(Arrays.asList(row.getTypes().split(",")));
                if(StringUtils.notEmpty(row.getCreationOptions()))
                    dto.setCreationOptions(Arrays.asList(row.getCreationOptions().split(",")));
                // The mail nickname is not read from the row; each conversion takes its value from
                // StringUtils.glueUuid, so it is not carried through storage.
                dto.setMailNickname(StringUtils.glueUuid());
                return dto;
            }
        };
    }

    @Override
    protected Converter<Group, GroupRow> dto2row() {
        return new Converter<Group, GroupRow>() {
            @Override
            public GroupRow convert(Group dto) {
                final GroupRow row = new GroupRow();
                row.setExternalId(dto.getId());
                row.setMail(dto.getMail());
                row.setTheme(dto.getTheme());
                row.setVisibility(dto.getVisibility());
                row.setDescription(dto.getDescription());
                row.setMailEnabled(dto.getMailEnabled());
                row.setSecurityEnabled(dto.getSecurityEnabled());
                // Both lists must be non-null here, since String.join throws NullPointerException
                // on a null Iterable; an empty list gives an empty string.
                row.setTypes(String.join(",", dto.getGroupTypes()));
                row.setCreationOptions(String.join(",", dto.getCreationOptions()));
                // Renewed and expiration times are optional and leave their row fields untouched
                // when null, while created time is converted unconditionally; renewedDateTime
                // fills the row's modified column.
                if(Objects.nonNull(dto.getRenewedDateTime()))
                    row.setModified(DatetimeUtils.getDateTimeZone(dto.getRenewedDateTime()));
                if(Objects.nonNull(dto.getExpirationDateTime()))
                    row.setExpired(DatetimeUtils.getDateTimeZone(dto.getExpirationDateTime()));
                row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
                // The display name is taken from getLabel, not getDisplayName, and bounded by
                // StringUtils.correctValue with an empty default and a limit of 255.
                row.setDisplayName(StringUtils.correctValue(dto.getLabel(), "", 255));
                return row;
            }
        };
    }
}
