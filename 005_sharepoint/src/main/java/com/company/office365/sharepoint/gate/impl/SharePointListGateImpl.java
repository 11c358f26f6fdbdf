/*
 * Reads the lists of a site (sites/{site}/lists, with the drive of each document library) and
 * creates lists through Graph. The first data id names the site.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.office365.sharepoint.gate.SharePointListGate;
import com.company.office365.sharepoint.gate.model.item.SharePointList;
import com.company.office365.util.Office365Util;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.List;
import com.microsoft.graph.models.extensions.ListInfo;

import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointListGateImpl extends AbstractSharePointRequestBuilderProvider<List, SharePointList> implements SharePointListGate {

    private static final String DOCUMENT_LIBRARY_TEMPLATE = "documentLibrary";

    @Override
    protected IteratorGate<List> getStartDataCollectionPage(boolean gettingSize, Map<String, String> fieldConditions, String... dataIds) {
        // Only dataIds[0] is read, so calling without ids throws ArrayIndexOutOfBoundsException;
        // fieldConditions play no part in the query.
        IteratorGate<List> page = getGraphListGate().bind(createListsCriteria(dataIds[0]));
        readPageSettlingSkips(page);
        return page;
    }

    @Override
    public SharePointList createDto(List list) {
        return new SharePointList(list);
    }

    @Override
    protected boolean validateDataItem(List list) {
        // Lists without an id are rejected by the validation step.
        return StringUtils.notEmpty(list.getId());
    }

    @Override
    public java.util.List<SharePointList> getFirstItemPart(boolean gettingSize, String... dataIds) {
        // No field conditions are passed, so the first part covers every list of the site.
        return convertToDtoList(getFirstDataPartList(gettingSize, null, dataIds));
    }

    @Override
    public java.util.List<SharePointList> getNextItemPart() {
        java.util.List<List> dataList = getNextDataPartList();
        // A null part is returned as null instead of being converted to an empty list.
        return Objects.isNull(dataList) ? null : convertToDtoList(dataList);
    }

    @Override
    public SharePointList getSharePointListByName(String siteId, String name) {
        // The name is compared exactly and case-sensitively, and the first match in page order
        // wins.
        return findList(siteId, list -> Objects.equals(list.name, name));
    }

    @Override
    public SharePointList getSharePointListByDisplayName(String siteId, String displayName) {
        return findList(siteId, list -> Objects.equals(list.displayName, displayName));
    }

    @Override
    public List createList(String siteId, List list) {
        // The list object is sent as the request body to sites/{site}/lists, and handleError runs
        // the create call.
        return handleError(() -> getGraphListGate().create(
                Office365Util.createCriteriaV1(String.join("/", "sites", siteId, "lists"))
                        .setBody(list, BodyFormat.OBJECT)));
    }

    @Override
    public List createDocumentLibraryList(String siteId, String name, String displayName, String description) {
        List list = new List();
        list.name = name;
        list.displayName = displayName;
        list.description = description;
        list.list = new ListInfo();
        // Setting only the template marks the new list as a document library; name, display name
        // and description are copied as given, nulls included.
        list.list.template = DOCUMENT_LIBRARY_TEMPLATE;
        return createList(siteId, list);
    }

    /**
     * Walks all lists of the site and returns the first matching one, or null.
     */
    private SharePointList findList(String siteId, Predicate<List> filter) {
        // The walk builds its own criteria and reads page after page only until a match is found,
        // so pages after the match are never requested.
        IteratorGate<List> page = getGraphListGate().bind(createListsCriteria(siteId));
        while (page.hasNext()) {
            // handleError runs each page fetch and yields that page's lists.
            for (List list : handleError(page::next)) {
                if (filter.test(list)) {
                    return createDto(list);
                }
            }
        }
        return null;
    }

    private GateCriteria createListsCriteria(String siteId) {
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "sites", siteId, "lists"))
                .setParam("$select", getSelectFields());
        // $expand is added only when the expand field set is non-empty.
        if (!getExpandFieldSet().isEmpty()) {
            criteria.setParam("$expand", getExpandFields());
        }
        return criteria;
    }

    private GraphListGateImpl getGraphListGate() {
        return getSessionFactory().getGateFactory().getGraphListGate();
    }
}
