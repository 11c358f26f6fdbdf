/*
 * Reads and creates SharePoint list columns through the Graph v1 path sites/{site}/lists/{list}
 * plus COLUMN_PATH, using GraphListColumnGate from the session's gate factory for the actual
 * calls. The first page is fetched eagerly inside a retry loop, so errors surface before the
 * iterator is handed to the base data gate. Requests skipped during that read are settled whether
 * it succeeds or fails. createColumn posts only columns without choice or text settings and
 * returns the input definition when nothing is saved.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.office365.sharepoint.gate.GraphListColumnGate;
import com.company.office365.sharepoint.gate.SharePointListColumnGate;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.microsoft.graph.models.extensions.ColumnDefinition;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class SharePointListColumnGateImpl extends AbstractSharePointListDataGate<ColumnDefinition, SharePointColumnDefinition>
        implements SharePointListColumnGate {

    /**
     * Uses the select field set defined by the default method of SharePointListColumnGate.
     */
    @Override
    public void initSelectFieldSet() {
        SharePointListColumnGate.super.initSelectFieldSet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IteratorGate<ColumnDefinition> getStartDataCollectionPage(boolean gettingSize, Map<String, String> fieldConditions,
                                                                        String siteId, String listId, String... dataIds) {
        // Asks for up to 500 columns per page with the configured $select; $expand is added only
        // when the expand fields are non-empty.
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "sites", siteId, "lists", listId, GraphListColumnGate.COLUMN_PATH))
                .setParam("$select", getSelectFields())
                .setParam("$top", 500);
        String expandFields = getExpandFields();
        if(!StringUtils.isEmpty(expandFields)) {
            criteria.setParam("$expand", expandFields);
        }

        // Collects the requests skipped while the first page is read, in order and without
        // duplicates, for settleSkippedRequests below.
        Set<String> ignoredRequests = new LinkedHashSet<>();
        boolean success = false;
        int attempt = 0;
        try {
            while (true) {
                try {
                    // A fresh iterator gate is bound to the same criteria on every attempt.
                    IteratorGate<ColumnDefinition> gate = getSessionFactory().getGateFactory().getGraphListColumnGate().bind(criteria);
                    // Read the first page to detect a possible exception early
                    gate.next(holdSkippedRequests(ignoredRequests));
                    success = true;
                    return gate;
                } catch (CommonException e) {
                    if (isNonRetryableColumnsException(e, criteria)) {
                        // Throw immediately to avoid useless retries.
                        throw e;
                    }

                    // The post-increment allows 20 retries after the first try, 10 seconds apart.
                    // A persistent failure is therefore rethrown on the 21st attempt, after about
                    // 200 seconds of sleep. The logged attempt number starts at 1.
                    if (attempt++ < 20) {
                        getSessionFactory().warn("Failed to get list columns. Attempt: {}, code: {}, URI: {}", attempt, e.getCode(), criteria.getUri());
                        CommonException.ignore(e);
                        getSessionFactory().info("Sleep for 10 seconds before retrying get list columns");
                        ThreadUtils.sleep(TimeUnit.SECONDS.toMillis(10));
                    } else {
                        throw e;
                    }
                }
            }
        } finally {
            // Runs on both return and throw; success is set just before return, so the second
            // argument is true only when a non-retryable error was thrown or all attempts failed.
            settleSkippedRequests(ignoredRequests, !success);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void readNextPage(IteratorGate<ColumnDefinition> dataIterator) {
        readPageSettlingSkips(dataIterator);
    }

    /**
     * A failure counts as non-retryable only for a URI containing both /lists/ and /columns, and
     * then only in three cases: SharePointUtils flags a Graph general exception, the exception
     * text shows generalException together with while processing (that phrase matched
     * case-insensitively), or the text shows the $skip paging rejection.
     */
    private boolean isNonRetryableColumnsException(CommonException e, GateCriteria criteria) {
        if (criteria == null) {
            return false;
        }

        String uri = criteria.getUri();
        if (uri == null) {
            return false;
        }

        if (!uri.contains("/lists/") || !uri.contains("/columns")) {
            return false;
        }

        if (SharePointUtils.graphFatalServiceExceptionGeneralExceptionErrorHasOccurred(e)) {
            return true;
        }

        String text = String.valueOf(e);
        if (text == null) {
            return false;
        }

        return (text.contains("generalException") && text.toLowerCase().contains("while processing"))
                || text.contains("$skip is not supported on this API. Only URLs returned by the API can be used to page");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharePointColumnDefinition createDto(final ColumnDefinition sdk) {
        return new SharePointColumnDefinition(sdk);
    }

    @Override
    public ColumnDefinition createColumn(String siteId, String listId, ColumnDefinition columnDefinition) {
        // Stays null when the create call throws, so every exception path below returns null,
        // nameAlreadyExists included.
        ColumnDefinition savedColumnDefinition = null;
        try {
            // Columns with choice or text settings are never posted; they are returned as given.
            if (isSaveColumn(columnDefinition)) {
                savedColumnDefinition = handleErrorIgnoringNameAlreadyExists(
                        () -> {
                            GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "sites", siteId, "lists", listId, GraphListColumnGate.COLUMN_PATH))
                                    .setBody(columnDefinition, BodyFormat.OBJECT);
                            return getSessionFactory().getGateFactory().getGraphListColumnGate().create(criteria);
                        }
                );
            }
            // Also covers a create call that returns null, which falls back to the input
            // definition.
            if (Objects.isNull(savedColumnDefinition)) {
                savedColumnDefinition = columnDefinition;
            }
        } catch (Throwable t) {
            // A name clash that escapes the handler is not logged; otherwise it ends like any
            // other failure, returning the still-null result.
            if (t.getMessage() != null && t.getMessage().contains("nameAlreadyExists")) {
                return savedColumnDefinition;
            }
            String message = String.format(
                    "It is impossible to create column definition for column with name \"%s\" and display name \"%s\"",
                    columnDefinition.name, columnDefinition.displayName);
            getSessionFactory().error(message, t);
        }

        return savedColumnDefinition;
    }

    private boolean isSaveColumn(ColumnDefinition columnDefinition) {
        return Objects.isNull(columnDefinition.choice) && Objects.isNull(columnDefinition.text);
    }


    @Override
    protected boolean validateDataItem(ColumnDefinition columnDefinition) {
        // An item is accepted only when its id is non-empty.
        return StringUtils.notEmpty(columnDefinition.getId());
    }

}
