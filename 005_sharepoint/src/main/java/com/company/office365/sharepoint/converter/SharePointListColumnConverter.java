/*
 * Maps SharePoint column definitions in both directions between the stored row and the gate model
 * definition, and is registered as a Spring component. Ids, names, group and the five flags are
 * copied field by field. The eleven column-type facets (calculated, choice, currency and so on)
 * are held as JSON text in the row and as typed Microsoft Graph model objects in the definition.
 * Each method returns a new anonymous Spring Converter, so the two directions share no state.
 */
package com.company.office365.sharepoint.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.sharepoint.dao.model.SharePointListColumnRow;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.util.JsonUtils;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.BooleanColumn;
import com.microsoft.graph.models.extensions.CalculatedColumn;
import com.microsoft.graph.models.extensions.ChoiceColumn;
import com.microsoft.graph.models.extensions.CurrencyColumn;
import com.microsoft.graph.models.extensions.DateTimeColumn;
import com.microsoft.graph.models.extensions.DefaultColumnValue;
import com.microsoft.graph.models.extensions.GeolocationColumn;
import com.microsoft.graph.models.extensions.LookupColumn;
import com.microsoft.graph.models.extensions.NumberColumn;
import com.microsoft.graph.models.extensions.PersonOrGroupColumn;
import com.microsoft.graph.models.extensions.TextColumn;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class SharePointListColumnConverter
        extends AbstractConverter<SharePointColumnDefinition,SharePointListColumnRow> {

    @Override
    protected Converter<SharePointListColumnRow, SharePointColumnDefinition> row2dto() {
        return new Converter<>() {
            @Override
            public SharePointColumnDefinition convert(SharePointListColumnRow row) {
                SharePointColumnDefinition dto = new SharePointColumnDefinition();

                dto.setId(row.getExternalId());
                dto.setName(row.getName());
                dto.setDisplayName(row.getDisplayName());
                dto.setDescription(row.getDescription());
                dto.setColumnGroup(row.getColumnGroup());
                dto.setEnforceUniqueValues(row.isEnforceUniqueValues());
                dto.setHidden(row.isHidden());
                dto.setIndexed(row.isIndexed());
                dto.setReadOnly(row.isReadOnly());
                dto.setRequired(row.isRequired());

                // Each facet is read from its own row field into its own Graph class, so the order
                // of these lines carries no meaning. Adding a facet means adding a row field, a
                // setter here and a matching toJson line in dto2row.
                dto.setCalculated(JsonUtils.fromJsonIgnoringErrors(row.getCalculated(), CalculatedColumn.class));
                dto.setChoice(JsonUtils.fromJsonIgnoringErrors(row.getChoice(), ChoiceColumn.class));
                dto.setCurrency(JsonUtils.fromJsonIgnoringErrors(row.getCurrency(), CurrencyColumn.class));
                dto.setDateTime(JsonUtils.fromJsonIgnoringErrors(row.getDateTime(), DateTimeColumn.class));
                dto.setDefaultValue(JsonUtils.fromJsonIgnoringErrors(row.getDefaultValue(), DefaultColumnValue.class));
                dto.setGeolocation(JsonUtils.fromJsonIgnoringErrors(row.getGeolocation(), GeolocationColumn.class));
                dto.setLookup(JsonUtils.fromJsonIgnoringErrors(row.getLookup(), LookupColumn.class));
                // The row accessor is spelled getMsgraphboolean and the definition's is
                // getMsGraphBoolean. Both hold the same boolean-column facet as a Graph
                // BooleanColumn.
                dto.setMsGraphBoolean(JsonUtils.fromJsonIgnoringErrors(row.getMsgraphboolean(), BooleanColumn.class));
                dto.setNumber(JsonUtils.fromJsonIgnoringErrors(row.getNumber(), NumberColumn.class));
                dto.setPersonOrGroup(JsonUtils.fromJsonIgnoringErrors(row.getPersonOrGroup(), PersonOrGroupColumn.class));
                dto.setText(JsonUtils.fromJsonIgnoringErrors(row.getText(), TextColumn.class));

                return dto;
            }
        };
    }

    @Override
    protected Converter<SharePointColumnDefinition, SharePointListColumnRow> dto2row() {
        return new Converter<>() {
            @Override
            public SharePointListColumnRow convert(SharePointColumnDefinition dto) {
                final SharePointListColumnRow row = new SharePointListColumnRow();

                row.setExternalId(dto.getId());
                // The same empty string and 255 are passed for all four text fields, here and in
                // the list, item and site converters. Any change to that argument has to be
                // repeated in each of these calls.
                row.setName(StringUtils.correctValue(dto.getName(), "", 255));
                row.setDisplayName(StringUtils.correctValue(dto.getDisplayName(), "", 255));
                row.setDescription(StringUtils.correctValue(dto.getDescription(), "", 255));
                row.setColumnGroup(StringUtils.correctValue(dto.getColumnGroup(), "", 255));
                row.setEnforceUniqueValues(dto.isEnforceUniqueValues());
                row.setHidden(dto.isHidden());
                row.setIndexed(dto.isIndexed());
                row.setReadOnly(dto.isReadOnly());
                row.setRequired(dto.isRequired());

                // Each facet is written with JsonUtils.toJson into the row field that row2dto
                // parses. To round-trip, a facet must be serialised here and parsed there with the
                // same Graph class.
                row.setCalculated(JsonUtils.toJson(dto.getCalculated()));
                row.setChoice(JsonUtils.toJson(dto.getChoice()));
                row.setCurrency(JsonUtils.toJson(dto.getCurrency()));
                row.setDateTime(JsonUtils.toJson(dto.getDateTime()));
                row.setDefaultValue(JsonUtils.toJson(dto.getDefaultValue()));
                row.setGeolocation(JsonUtils.toJson(dto.getGeolocation()));
                row.setLookup(JsonUtils.toJson(dto.getLookup()));
                row.setMsgraphboolean(JsonUtils.toJson(dto.getMsGraphBoolean()));
                row.setNumber(JsonUtils.toJson(dto.getNumber()));
                row.setPersonOrGroup(JsonUtils.toJson(dto.getPersonOrGroup()));
                row.setText(JsonUtils.toJson(dto.getText()));

                return row;
            }
        };
    }
}
