/*
 * The comments of a list item (Items({id})/Comments): read, deleted by id, added with the saved
 * text (SharePoint sets the author and time of an added comment itself).
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemCommentRow;
import com.company.office365.sharepoint.data.SharePointListItemCommentDescriptor;
import com.company.office365.sharepoint.gate.SharePointListItemAdditionalDataGate;
import com.company.office365.sharepoint.util.JsonUtils;
import com.company.office365.sharepoint.util.SharePointApiDataParser;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives a new instance per bean request; comments are read, deleted by id and
 * added through the list item URL with the Comments segment.
 */
@Component
@Scope("prototype")
public class SharePointListItemCommentGateImpl extends AbstractSharePointListItemAdditionalDataGate
        implements SharePointListItemAdditionalDataGate<SharePointListItemCommentDescriptor, SharePointListItemCommentRow> {

    @Override
    public Set<SharePointListItemCommentDescriptor> getListItemAdditionalDataDescriptors(String siteWebUrl, String listIdentity,
                                                                                       String listItemEid) {
        // The Comments answer is parsed into its results list, which is null when no such list is
        // found.
        List<?> results = SharePointApiDataParser.getResultsList(
                getJson(siteWebUrl, getListItemUrl(siteWebUrl, listIdentity, listItemEid, "Comments")));
        // A missing results list yields an empty set rather than null.
        if (Objects.isNull(results)) {
            return new LinkedHashSet<>();
        }
        // Entries that are not maps are skipped; the rest become descriptors sorted by id into a
        // LinkedHashSet, which keeps that order.
        return results.stream()
                .filter(Map.class::isInstance)
                .map(Map.class::cast)
                .map(SharePointListItemCommentGateImpl::toDescriptor)
                .sorted(Comparator.comparing(SharePointListItemCommentDescriptor::getId))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static SharePointListItemCommentDescriptor toDescriptor(Map<?, ?> comment) {
        // A missing or non-map author becomes an empty map, so author name and email come out null
        // instead of throwing.
        Map<?, ?> author = comment.get("author") instanceof Map<?, ?> map ? map : Map.of();
        // Objects.toString with a null default keeps absent fields null rather than turning them
        // into the string "null".
        return new SharePointListItemCommentDescriptor(
                Objects.toString(comment.get("id"), null),
                Objects.toString(comment.get("text"), null),
                Objects.toString(author.get("name"), null),
                Objects.toString(author.get("email"), null),
                Objects.toString(comment.get("createdDate"), null));
    }

    @Override
    public void delListItemAdditionalData(String siteWebUrl, String listIdentity, String listItemEid, String commentId) {
        // The comment id goes in unquoted as a key, e.g. Comments(42).
        deleteResource(siteWebUrl, getListItemUrl(siteWebUrl, listIdentity, listItemEid, "Comments(" + commentId + ")"));
    }

    @Override
    public void addListItemAdditionalData(String siteWebUrl, String listIdentity, String listItemEid, String commentId,
                                          PointRow pointRow, SharePointListItemCommentRow row) {
        // The body is {"text": ...} built from the saved row; a null text becomes "", which also
        // keeps Map.of from throwing on a null value.
        postJsonMaskedByRuntimeException(siteWebUrl, getListItemUrl(siteWebUrl, listIdentity, listItemEid, "Comments"),
                JsonUtils.toJson(Map.of("text", Objects.toString(row.getText(), ""))));
    }
}
