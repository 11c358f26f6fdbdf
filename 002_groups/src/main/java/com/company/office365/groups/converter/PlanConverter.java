/*
 * Maps Plan DTOs to and from PlanRow records. Writing copies id, title, owner and creation time,
 * while reading restores only title and owner.
 */
package com.company.office365.groups.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.groups.dao.model.PlanRow;
import com.company.office365.groups.gate.model.Plan;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class PlanConverter extends AbstractConverter<Plan, PlanRow> {
    @Override
    protected Converter<PlanRow, Plan> row2dto() {
        return new Converter<PlanRow, Plan>() {
            @Override
            public Plan convert(PlanRow row) {
                final Plan dto = new Plan();
                dto.setTitle(row.getTitle());
                dto.setOwner(row.getOwner());
                return dto;
            }
        };
    }

    @Override
    protected Converter<Plan, PlanRow> dto2row() {
        return new Converter<Plan, PlanRow>() {
            @Override
            public PlanRow convert(Plan dto) {
                final PlanRow row = new PlanRow();
                row.setExternalId(dto.getId());
                // Title and owner pass through CommonUtils.valueOrEmpty before storage, but
                // row2dto copies them back as they are.
                row.setTitle(CommonUtils.valueOrEmpty(dto.getTitle()));
                row.setOwner(CommonUtils.valueOrEmpty(dto.getOwner()));
                // Creation time is converted with DatetimeUtils.getDateTimeZone without a null
                // check, unlike the optional dates handled in TaskConverter.
                row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
                return row;
            }
        };
    }
}
