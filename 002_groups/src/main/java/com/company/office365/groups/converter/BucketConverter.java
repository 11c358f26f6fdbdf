/*
 * Maps Bucket DTOs to and from BucketRow records through AbstractConverter's two Converter
 * factories. The two directions are not symmetric. Writing a row copies the id, order hint and
 * name. Reading a row back restores the id, order hint and name.
 */
package com.company.office365.groups.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.groups.dao.model.BucketRow;
import com.company.office365.groups.gate.model.Bucket;
import com.company.product.util.CommonUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class BucketConverter extends AbstractConverter<Bucket, BucketRow> {
    @Override
    protected Converter<BucketRow, Bucket> row2dto() {
        return new Converter<BucketRow, Bucket>() {
            @Override
            public Bucket convert(BucketRow row) {
                final Bucket dto = new Bucket();
                dto.setId(row.getExternalId());
                dto.setOrderHint(row.getOrderHint());
                dto.setName(row.getName());
                return dto;
            }
        };
    }

    @Override
    protected Converter<Bucket, BucketRow> dto2row() {
        return new Converter<Bucket, BucketRow>() {
            @Override
            public BucketRow convert(Bucket dto) {
                final BucketRow row = new BucketRow();
                row.setExternalId(dto.getId());
                row.setOrderHint(dto.getOrderHint());
                // The name passes through CommonUtils.valueOrEmpty before storage, while row2dto
                // copies it back as it is.
                row.setName(CommonUtils.valueOrEmpty(dto.getName()));
                return row;
            }
        };
    }
}
