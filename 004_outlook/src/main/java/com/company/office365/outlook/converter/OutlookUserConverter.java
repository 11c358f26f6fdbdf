/*
 * Converts directory users between the API User model and UserRow, copying the language, principal
 * name, office location, display name, mobile phone, given name, surname, job title, id and mail
 * in both directions. Writing makes only two changes: the display name goes through correctValue
 * with 255, and a missing principal name gets an empty default.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.gate.model.item.User;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OutlookUserConverter extends AbstractConverter<User, UserRow> {

    @Override
    protected Converter<UserRow, User> row2dto() {
        return new Converter<UserRow, User>() {
            @Override
            public User convert(UserRow row) {
                User dto = new User();
                dto.setPreferredLanguage(row.getPreferredLanguage());
                dto.setUserPrincipalName(row.getPrincipalName());
                dto.setOfficeLocation(row.getOfficeLocation());
                dto.setDisplayName(row.getDisplayName());
                dto.setMobilePhone(row.getMobilePhone());
                dto.setGivenName(row.getGivenName());
                dto.setJobTitle(row.getJobTitle());
                dto.setSurname(row.getSurname());
                dto.setId(row.getExternalId());
                dto.setMail(row.getMail());
                return dto;
            }
        };
    }

    @Override
    protected Converter<User, UserRow> dto2row() {
        return new Converter<User, UserRow>() {
            @Override
            public UserRow convert(User dto) {
                UserRow row = new UserRow();
                row.setDisplayName(StringUtils.correctValue(dto.getDisplayName(), "", 255));
                // A missing principal name is stored as an empty value instead of null, but no
                // length bound is applied to it.
                row.setPrincipalName(CommonUtils.valueOrEmpty(dto.getUserPrincipalName()));
                // The remaining fields are copied unchanged, so a null value reaches the row as
                // null.
                row.setPreferredLanguage(dto.getPreferredLanguage());
                row.setOfficeLocation(dto.getOfficeLocation());
                row.setMobilePhone(dto.getMobilePhone());
                row.setGivenName(dto.getGivenName());
                row.setJobTitle(dto.getJobTitle());
                row.setSurname(dto.getSurname());
                row.setExternalId(dto.getId());
                row.setMail(dto.getMail());
                return row;
            }
        };
    }
}
