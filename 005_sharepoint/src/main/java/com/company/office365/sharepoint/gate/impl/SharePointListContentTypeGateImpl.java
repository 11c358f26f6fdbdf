/*
 * Reads the content types of a list page by page; the data ids are the site and the list id.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.office365.sharepoint.gate.SharePointListContentTypeGate;
import com.company.office365.sharepoint.gate.model.item.SharePointListContentType;
import com.company.office365.util.Office365Util;
import com.company.product.util.StringUtils;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container build a new instance each time this bean is requested.
 */
@Component
@Scope("prototype")
public class SharePointListContentTypeGateImpl extends AbstractSharePointListDataGate<SharePointListContentType, SharePointListContentType>
        implements SharePointListContentTypeGate {

    @Override
    protected IteratorGate<SharePointListContentType> getStartDataCollectionPage(boolean gettingSize, Map<String, String> fieldConditions,
                                                                                 String siteId, String listId, String... dataIds) {
        // The path uses only siteId and listId, e.g. "s1" and "l1" give
        // sites/s1/lists/l1/contentTypes; any extra dataIds and fieldConditions are ignored.
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "sites", siteId, "lists", listId, "contentTypes"))
                .setParam("$select", getSelectFields());
        // $expand is set only when expand fields are non-empty, so no empty parameter is sent.
        if (StringUtils.notEmpty(getExpandFields())) {
            criteria.setParam("$expand", getExpandFields());
        }
        IteratorGate<SharePointListContentType> page = getSessionFactory().getGateFactory()
                .getGraphListContentTypeGate().bind(criteria);
        readPageSettlingSkips(page);
        return page;
    }

    /**
     * Gate item and DTO are the same type, so each item passes through unchanged.
     */
    @Override
    public SharePointListContentType createDto(SharePointListContentType contentType) {
        return contentType;
    }

    /**
     * Content types without an id are rejected by the validation step.
     */
    @Override
    protected boolean validateDataItem(SharePointListContentType contentType) {
        return StringUtils.notEmpty(contentType.getId());
    }
}
