/*
 * The fields shown by the default view of a list (Lists(guid'{list}')/DefaultView/ViewFields).
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.office365.sharepoint.util.SharePointApiDataParser;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives a new instance per bean request; reads and writes go through the default
 * view's ViewFields endpoint.
 */
@Component
@Scope("prototype")
public class SharePointListViewGateImpl extends BaseSharePointApiAuthorizationTokenHolderGate {

    private static String getViewFieldsUrl(String siteWebUrl, String listId) {
        // Example: list id abc gives {site}/_api/Web/Lists(guid'abc')/DefaultView/ViewFields.
        return String.join("/", siteWebUrl, "_api", "Web", "Lists(guid'" + listId + "')", "DefaultView", "ViewFields");
    }

    /**
     * The internal names of the fields the default view shows, in their order.
     */
    public List<String> getDefaultViewFields(String siteWebUrl, String listId) {
        String requestUrl = getViewFieldsUrl(siteWebUrl, listId);
        try {
            // The answer is read from its "d" wrapper as getDMap returns it.
            Map<?, ?> viewFields = SharePointApiDataParser.getDMap(get(siteWebUrl, requestUrl, true));
            Object items = Objects.nonNull(viewFields) ? viewFields.get("Items") : null;
            // Names sit under Items.results; if any level is missing or of another type, the
            // result is an empty list rather than an error.
            Object results = items instanceof Map<?, ?> itemsMap ? itemsMap.get("results") : null;
            List<String> names = new ArrayList<>();
            if (results instanceof List<?> list) {
                // String.valueOf turns a null entry into the string "null".
                list.forEach(name -> names.add(String.valueOf(name)));
            }
            return names;
        } catch (SharePointOnlineServiceException e) {
            processLogException(requestUrl, "Get default view fields operation", e);
            // The failure is logged with the request URL and then rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public void addDefaultViewField(String siteWebUrl, String listId, String fieldName) {
        // Quotes in the field name are doubled for the OData literal, and the POST is sent with no
        // body.
        postJsonMaskedByRuntimeException(siteWebUrl,
                getViewFieldsUrl(siteWebUrl, listId) + "/addViewField('" + fieldName.replace("'", "''") + "')", null);
    }
}
