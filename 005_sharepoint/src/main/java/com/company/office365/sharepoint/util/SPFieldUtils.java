/*
 * Reads list fields (columns as the SharePoint REST API describes them): the ones saved with a
 * list in a backup, and the live ones of a list without the parts of complex fields.
 */
package com.company.office365.sharepoint.util;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldListContainer;
import com.company.product.data.BlobPrefix;
import com.company.product.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

@UtilityClass
public class SPFieldUtils {

    /**
     * The fields saved with the list row (the OFFICE365_LIST_FIELDS blob); empty when none were
     * saved.
     */
    public static List<SPListField> getSavedFields(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                   SharePointListRow listRow) {
        byte[] content = sessionFactory.getDaoFactory().getFileDao().readFull(listRow, pointRow, BlobPrefix.OFFICE365_LIST_FIELDS);
        return Objects.isNull(content) ? new ArrayList<>() : toFields(new String(content, StandardCharsets.UTF_8));
    }

    /**
     * The live fields of the list, leaving out the hidden note fields that hold the text of
     * taxonomy fields and the dependent parts of lookup fields, which SharePoint creates together
     * with their main field.
     */
    public static List<SPListField> getOriginalFieldsExcludingDuplicatedComplexFieldParts(
            SharePointSessionFactory<?, ?> sessionFactory, String siteWebUrl, String listId, String listName,
            String listDisplayName) {
        List<SPListField> fields = toFields(sessionFactory.getGateFactory().getSharePointApiGate()
                .getListFields(siteWebUrl, listId, listName, listDisplayName));
        Set<String> textFieldIds = fields.stream()
                .map(SPListField::getTextField)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        return fields.stream()
                .filter(field -> !(field.isHidden() && textFieldIds.contains(field.getId())))
                .filter(field -> StringUtils.isEmpty((String) field.get("PrimaryFieldId")))
                .collect(Collectors.toList());
    }

    private static List<SPListField> toFields(String json) {
        SPListFieldListContainer container = JsonUtils.fromJsonIgnoringErrors(json, SPListFieldListContainer.class);
        if (Objects.isNull(container) || Objects.isNull(container.getData()) || Objects.isNull(container.getData().getResults())) {
            return new ArrayList<>();
        }
        return new ArrayList<>(container.getData().getResults());
    }
}
