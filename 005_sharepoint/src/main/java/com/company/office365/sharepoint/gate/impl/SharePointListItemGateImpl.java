/*
 * Reads the items of one SharePoint list through the Microsoft Graph API, either as one request
 * for a size count or as several parallel paged cursors, each asking for at most ten columns.
 * getStartDataCollectionPage opens the cursors and getNextDataPartList advances them together,
 * merging every batch's field values into the items of the first active cursor, which is what
 * callers receive. When a pack fails with a general error, obtainData rereads it column by column,
 * and item by item where needed, then writes the merged result back into the gate's cached
 * response. Item ids seen by each cursor are tracked as bitsets so that items returned by some
 * batch but never emitted can be detected and reported once all cursors end. All per-enumeration
 * state is held in ThreadLocals, reset by getStartDataCollectionPage and cleared by
 * removeThreadLocalData.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.gate.impl.Office365IteratorGateImpl;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.office365.sharepoint.gate.SharePointListItemGate;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.gate.model.item.SharePointListItem;
import com.company.office365.sharepoint.handler.backup.SharePointListItemDeltaCursors;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.util.SharePointDocumentLibraryChecker;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;
import com.company.product.utils.Base64Utils;
import com.microsoft.graph.models.extensions.ListItem;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class implements {@link SharePointListItemGate}.
 */
@Component
@Scope("prototype")
public class SharePointListItemGateImpl extends AbstractSharePointListDataGate<ListItem, SharePointListItem> implements SharePointListItemGate {

    /**
     * Joins dropped column names in the warning texts, so {"A", "B"} reads "A, B".
     */
    private static final String COLUMN_NAME_SEPARATOR = ", ";
    /**
     * Tells that column names of a column-set request are not available.
     */
    private static final String UNKNOWN_COLUMNS = "unknown";
    /**
     * A marker which is added when the list of dropped columns is cut.
     */
    private static final String TRUNCATION_MARKER = "...";
    /**
     * Maximum count of symbols of the dropped columns list to be added to the error message.
     */
    private static final int MAX_DROPPED_COLUMNS_LENGTH = 256;
    /**
     * A bit in {@link #itemIdWitnesses} for items returned by the emitted column batch.
     */
    private static final int WITNESS_BIT_EMITTED = 0;
    /**
     * First bit for items returned by {@code listItemCollectionResponses}. The index of a
     * response is shifted by this value to avoid collision with {@link #WITNESS_BIT_EMITTED}.
     */
    private static final int WITNESS_BIT_FIRST_CURSOR = 1;
    /**
     * The maximum count of item ids held in {@link #itemIdWitnesses}. Exceeding it stops the reconciliation
     * and marks the list as incomplete.
     */
    private static final int MAX_TRACKED_ITEM_IDS = 20_000;
    /**
     * Live cursors, one per column batch, in the same order as listItemRequestColumnBatches; the
     * first entry is the cursor whose items are handed out, and the others only feed field values
     * into it.
     */
    private final ThreadLocal<List<IteratorGate<ListItem>>> listItemCollectionResponses = new ThreadLocal<>();
    /**
     * Column names handled by each of {@code listItemCollectionResponses}, aligned by index.
     */
    private final ThreadLocal<List<Set<String>>> listItemRequestColumnBatches = new ThreadLocal<>();
    /**
     * Chooses between the single size-count request and the column-batch path; getNextDataPartList
     * unboxes it, so getStartDataCollectionPage must run first on the thread.
     */
    private final ThreadLocal<Boolean> gettingSize = new ThreadLocal<>();
    /**
     * Source of the column names split into batches; it has to be set through setColumnDefinitions
     * before a non-size enumeration starts.
     */
    private final ThreadLocal<List<SharePointColumnDefinition>> columnDefinitions = new ThreadLocal<>();
    /**
     * Once-per-enumeration flag shared by the three list warnings, so only the first reason raised
     * reaches the notification service.
     */
    private final ThreadLocal<Boolean> columnBatchDropReported = new ThreadLocal<>();
    /**
     * Item ids returned by the column batches, each held as a bitset: bit {@link #WITNESS_BIT_EMITTED}
     * for the emitted batch, bit {@code index + 1} for cursor {@code index}.
     */
    private final ThreadLocal<Map<String, BitSet>> itemIdWitnesses = new ThreadLocal<>();
    /**
     * Set once a column batch was dropped or the witness window was exceeded, so the ids can no longer be reconciled.
     */
    private final ThreadLocal<Boolean> itemIdReconciliationStopped = new ThreadLocal<>();

    /**
     * Request urls already raised as warnings; unlike the other per-enumeration state it is not
     * reset by getStartDataCollectionPage, so the deduplication spans every enumeration on the
     * thread until removeThreadLocalData.
     */
    private final ThreadLocal<Set<String>> reportedRequests = new ThreadLocal<>();

    @Override
    public void setColumnDefinitions(List<SharePointColumnDefinition> columnDefinitions) {
        // Stored per thread, so a list read on another thread needs its own call.
        this.columnDefinitions.set(columnDefinitions);
    }

    @Override
    public void setUpSelectAndExpandFields(boolean documentLibrary) {

        // Document libraries need the driveItem relation both selected and expanded; other lists
        // have it removed from both sets.
        if(documentLibrary) {
            setUpDocumentLibraryFields();
        } else {
            setUpNonDocumentLibraryFields();
        }

        // Runs after either branch so the stored copies already reflect the driveItem change.
        storeFieldSetsCopies();
    }

    private void setUpDocumentLibraryFields() {
        addFieldToSelectFieldSet("driveItem");
        addFieldToExpandFieldSet("driveItem");
    }

    private void setUpNonDocumentLibraryFields() {
        // Removes every driveItem entry from both sets; if none is present the call changes
        // nothing.
        getSelectFieldSet().removeIf((f -> f.equals("driveItem")));
        getExpandFieldSet().removeIf((f -> f.equals("driveItem")));
    }

    @Override
    protected IteratorGate<ListItem> getStartDataCollectionPage(boolean gettingSize,
                                                                Map<String, String> fieldConditions,
                                                                String siteId,
                                                                String listId,
                                                                String...dataIds)
    {
        // A list already known not to be a document library has driveItem dropped before any
        // request is built, avoiding a failed first request.
        if(SharePointDocumentLibraryChecker.isKnownAsNotDocumentLibraryList(listId)) {
            removeDriveItemFieldFromFieldLists();
        }

        // Resets the state of a previous enumeration on this thread; reportedRequests is kept on
        // purpose by leaving it out here.
        listItemRequestColumnBatches.remove();
        columnBatchDropReported.remove();
        itemIdWitnesses.remove();
        itemIdReconciliationStopped.remove();

        this.gettingSize.set(gettingSize);

        IteratorGate<ListItem> listItemCollectionPage;
        GateCriteria criteria;
        // The size path sends one request with the configured select and expand sets, and no
        // column batching or witness tracking is set up.
        if(gettingSize){
            criteria = Office365Util.createCriteriaV1(String.join("/",
                    "sites",
                    siteId,
                    "lists",
                    listId,
                    "items"))
                    .setParam("$select", getSelectFields())
                    .setParam("$expand", getExpandFields())
                    .setParam("$top", 500);

            listItemCollectionPage = getSessionFactory().getGateFactory().getGraphListItemGate().bind(criteria);
            readPageSettlingSkips(listItemCollectionPage);
        }
        else{
            IteratorGate<ListItem> collectionResponse = null;

            // Copied into a fresh list because columns are removed from it as each batch is taken.
            final List<String> columns = new ArrayList<>(SharePointUtils.getSharePointColumnDefinitionNames(columnDefinitions.get()));
            final List<IteratorGate<ListItem>> listItemCollectionResponses = new ArrayList<>();
            final List<Set<String>> columnBatches = new ArrayList<>();
            // Each loop opens one cursor; for 25 columns the batches hold 10, 10 and 5 names,
            // giving three cursors over the same items.
            while(!columns.isEmpty()){

                criteria = Office365Util.createCriteriaV1(String.join("/",
                        "sites",
                        siteId,
                        "lists",
                        listId,
                        "items"))
                        .setParam("$top", 500);

                // The HashSet drops duplicate names, and removeAll below removes every occurrence
                // of them, so each pass shrinks the list and the loop ends.
                final Set<String> columnNames = new HashSet<>(columns.subList(0, Math.min(columns.size(), 10)));
                columns.removeAll(columnNames);

                final String fieldsSelectSection = SharePointUtils.getFieldsSelectSection(columnNames);
                // $expand is added only when the select section is non-empty, leaving a plain item
                // request otherwise.
                if(StringUtils.notEmpty(fieldsSelectSection)){
                    criteria.setParam("$expand", fieldsSelectSection);
                }

                final IteratorGate<ListItem> batchResponse = getSessionFactory().getGateFactory().getGraphListItemGate().bind(criteria);
                // The first page has to be read into the gate here, because the merge below and
                // the witness recording read getValue of each response.
                obtainData(batchResponse);
                // Keep the column names attached to this exact response
                columnBatches.add(new HashSet<>(columnNames));
                // The first batch becomes the primary response; every later batch only copies its
                // fields into the primary items.
                if(Objects.isNull(collectionResponse)){
                    collectionResponse = batchResponse;
                }
                else{
                    for (ListItem item : collectionResponse.getValue()) {
                        // Each primary item is matched by id in this batch, falling back to a
                        // single-item request when the batch page lacks it.
                        mergeFieldsFromBatchItem(item, batchResponse, siteId, listId, columnNames);
                    }
                }

                listItemCollectionResponses.add(batchResponse);
            }
            // Stored in the same order as the cursors so getNextDataPartList can pair cursor i
            // with batch i.
            listItemRequestColumnBatches.set(columnBatches);

            // With no column definitions no cursor was opened, so one request is built without
            // batching; it is not added to the cursor list, so the first getNextDataPartList call
            // finds no cursors and returns null.
            if(Objects.isNull(collectionResponse)){
                final GateCriteria listItemCollectionRequest = Office365Util.createCriteriaV1(String.join("/",
                        "sites",
                        siteId,
                        "lists",
                        listId,
                        "items"));

                final String fieldsSelectSection = SharePointUtils.getFieldsSelectSection(SharePointUtils.getSharePointColumnDefinitionNames(columnDefinitions.get()));
                if(StringUtils.notEmpty(fieldsSelectSection)){
                    listItemCollectionRequest.setParam("$expand", fieldsSelectSection);
                }
                listItemCollectionRequest.setParam("$top", 500);

                collectionResponse = getSessionFactory().getGateFactory().getGraphListItemGate().bind(listItemCollectionRequest);
                obtainData(collectionResponse);
            }

            this.listItemCollectionResponses.set(listItemCollectionResponses);
            // A fresh witness map is created before recording, since recordPageWitnesses does
            // nothing while the map is absent.
            itemIdWitnesses.set(new HashMap<>());
            // Items of the first response get both bit 0 and bit 1 here, because the emitted
            // response is the same object as cursor 0.
            recordPageWitnesses(listItemCollectionResponses, collectionResponse);

            listItemCollectionPage = collectionResponse;
        }

        return listItemCollectionPage;
    }

    /**
     * Retrieves the next pack of items from the server, filling in <i>fields</i>.
     * <p>
     * On a general failure the pack is read column by column, and item by item where needed. When some
     * values may be missing, the list is marked in {@link SharePointListItemDeltaCursors#markCursorIncomplete}.
     * Skipped requests are reported at the end.
     */
    private void obtainData(IteratorGate<ListItem> iteratorGate) {
        // Requests skipped while paging are collected here and reported afterwards
        final Set<String> failedRequests = new LinkedHashSet<>();
        // Collects skipped requests into failedRequests while paging, so they can be reported
        // after the outcome of the pack is known.
        final Consumer<SkipItem> skipped = holdSkippedRequests(failedRequests);
        // Tells whether values of the pack may be missing
        boolean valuesLost = true;
        // The outer try reports skipped requests even when the pack fails, then rethrows; the
        // normal path reports them after the try.
        try {
        // The inner try handles only CommonException, letting the per-column recovery replace the
        // failed page.
        try {
            iteratorGate.next(skipped);
            valuesLost = false;
        }
        catch (CommonException ex) {
            // Only a general error triggers the per-column reread; any other code is rethrown at
            // the else branch.
            if(Objects.equals(ExceptionCode.GENERAL_EXCEPTION ,ex.getCode())){
                // Try to receive list items per column

                getSessionFactory().warn("Attempt to handle pack of list items by separate column");

                // Decoded so the $expand and $top parameters can be read and replaced as plain
                // text.
                String url = StringUtils.decode(iteratorGate.getUrl());

                final String expand = CommonUtils.valueOrEmpty(Office365Util.getUrlParamValue(url, "$expand"));
                // Without an $expand section there are no columns to reread, so the original problem is rethrown.
                if(StringUtils.isEmpty(expand)){
                    throw ex;
                }

                // Takes the text after the first equals sign and drops the last character, so a
                // value such as fields($select=Title,Col) yields Title,Col before the split into
                // columns.
                String fields = expand.substring(expand.indexOf("=")+1, expand.length() - 1);

                String [] columns = fields.split(",");

                // Every fetched item, keyed by id, merged across all single-column pages
                final Map<String, ListItem> listItems = new HashMap<>();
                // Greatest numeric item id stored from any column
                int lastProcessedId = 0;
                // Set when single-item mode can no longer find an item at the current position for
                // some column.
                boolean positionLost = false;

                // For each column, the ids of items this column delivered its value for
                final List<Set<String>> columnValueIds = new ArrayList<>();
                // Set when a column's position stopped moving, which means part of the pack was
                // not read for it.
                boolean columnStopped = false;
                for (String column : columns) {

                    String singleColumn = SharePointUtils.getFieldsSelectSection(Collections.singleton(column));

                    // Items of the pack scanned for this column
                    final Set<String> scannedIds = new HashSet<>();
                    // Items of the pack this column delivered its value for
                    final Set<String> valueIds = new HashSet<>();
                    columnValueIds.add(valueIds);
                    // Whether the walk dropped to a single item per request for this column
                    boolean singleProcessing = false;

                    // $expand section of the single column
                    String link = url.replace(expand, singleColumn);

                    // For first pages built in getStartDataCollectionPage this is 500; it is the
                    // pack size each column has to cover.
                    final int top = Integer.parseInt(Office365Util.getUrlParamValue(link, "$top"));

                    // Walk this column through the whole pack
                    for(;;) {

                        // Snapshot used after the attempt to tell whether the position advanced.
                        final String previousLink = link;
                        try {
                            final List<ListItem> items = listItemsOf(link, skipped);

                            ListItem lastItem = null;
                            for (ListItem item : items) {
                                scannedIds.add(item.getId());
                                // Item ids are parsed as integers; the greatest one read by any
                                // column becomes the resume point of the next page.
                                lastProcessedId = Math.max(lastProcessedId, Integer.parseInt(item.getId()));

                                // Only in single-item mode does this move the skiptoken past the
                                // item; with a larger $top the link is returned unchanged.
                                link = updateLink(item, link);
                                lastItem = item;
                                final boolean hasFields = Objects.nonNull(item.getFields());

                                final ListItem listItem = listItems.get(item.getId());
                                // Merge in place to keep one item per id
                                if(Objects.isNull(listItem)){
                                    // A first sighting without fields gets an empty map so later
                                    // columns can merge into it.
                                    if(!hasFields){
                                        item.setFields(new LinkedHashMap<>());
                                    }
                                    listItems.put(item.getId(), item);
                                }
                                else if(hasFields){
                                    // Later columns add their values into the stored item, keeping
                                    // one object per id across all columns.
                                    listItem.getFields().putAll(item.getFields());
                                }
                                // Only a fetched item proves this column delivered its value.
                                if(hasFields){
                                    valueIds.add(item.getId());
                                }
                            }

                            // Counting all scanned ids, a column stops once it has covered as many
                            // items as the pack size, for example 500 ids for $top=500.
                            if(scannedIds.size() >= top){
                                break;
                            }

                            if(items.isEmpty()){
                                // The url is exhausted
                                break;
                            }

                            // A short page in multi-item mode switches to $top=1, positioned just
                            // after the last item read, to find exactly where the column stops
                            // returning items.
                            if(!singleProcessing){
                                // Fewer records returned than $top, continue one item at a time from the position reached
                                getSessionFactory().warn("List items received with column {}: {} of {}, continue item by item",
                                        column, scannedIds.size(), top);

                                url = url;
                                // updateLink sees $top=1 here and points the skiptoken at
                                // lastItem, so the next request starts after it.
                                link = updateLink(lastItem, Office365Util.modifyUrlTopLimit(link, 1));
                                singleProcessing = true;
                                continue;
                            }
                        } catch (Throwable th) {

                            getSessionFactory().warn("Attempt to handle specified list item by specified column {}", column);

                            // In single-item mode the failing item is requested again without
                            // $expand, so it can be stored without the failing column and the walk
                            // can move past it.
                            if(singleProcessing) {
                                // Some problem with request, request the item without specified column(s)
                                String linkWithoutExpand = StringUtils.decode(link);
                                // Drops the whole $expand parameter of the single-item url.
                                linkWithoutExpand = linkWithoutExpand.replace("$expand=" + Office365Util.getUrlParamValue(linkWithoutExpand, "$expand"), "");
                                ListItem brokenListItem = null;
                                try {
                                    // A lookup failure is logged and ignored, and a null result
                                    // then stops this column below.
                                    brokenListItem = listItemsOf(linkWithoutExpand, skipped).stream().findFirst().orElse(null);
                                } catch (Throwable lookupError) {
                                    getSessionFactory().warn("List item at {} cannot be looked up without column {}: {}",
                                            linkWithoutExpand, column, lookupError.getMessage());
                                    CommonException.ignore(lookupError);
                                }

                                // Without the item the position cannot advance, so this column
                                // stops and the pack is marked as having lost its position.
                                if(Objects.isNull(brokenListItem)){
                                    getSessionFactory().warn("List items cannot be received with column {} after {}, stop the pack", column, link);
                                    positionLost = true;
                                    CommonException.ignore(th);
                                    break;
                                }

                                getSessionFactory().warn("List item {} cannot be received with column {}, the column is skipped for it", brokenListItem.getId(), column);
                                // The item itself is stored, only the failing column is skipped for it.
                                scannedIds.add(brokenListItem.getId());
                                if (Objects.isNull(brokenListItem.getFields())) {
                                    brokenListItem.setFields(new LinkedHashMap<>());
                                }
                                // putIfAbsent keeps an item already filled by earlier columns.
                                listItems.putIfAbsent(brokenListItem.getId(), brokenListItem);
                                lastProcessedId = Math.max(lastProcessedId, Integer.parseInt(brokenListItem.getId()));
                                // Moves the skiptoken past the broken item so the next request
                                // tries the following one.
                                link = updateLink(brokenListItem, link);
                            } else {
                                // Retry item by item
                                link = Office365Util.modifyUrlTopLimit(link, 1);
                                singleProcessing = true;
                            }
                            CommonException.ignore(th);
                            // Even after a failure the column ends once the pack size is covered.
                            if(scannedIds.size() >= top){
                                break;
                            }
                        }

                        // A changed link means progress, so the walk goes on; an unchanged one,
                        // for example a single-item page that returned the item it started from,
                        // would loop forever and therefore stops the column.
                        if(!Objects.equals(previousLink, link)){
                            continue;
                        }
                        getSessionFactory().warn("List items cannot be received with column {}: position does not move ({}), stop the pack", column, link);
                        columnStopped = true;
                        break;
                    }
                }

                // If the walk lost its position before reading any item, no partial page can be
                // built and the original failure propagates.
                if(positionLost && lastProcessedId == 0){
                    // No usable resume position, so the original problem is rethrown
                    throw ex;
                }

                // Items missing a value of some column
                final Set<String> partialIds = listItems.keySet().stream()
                        .filter(id -> columnValueIds.stream().anyMatch(valueIds -> !valueIds.contains(id)))
                        .collect(Collectors.toSet());
                if (!partialIds.isEmpty()) {
                    getSessionFactory().warn("{} list item(s) of the pack are stored without some column values: {}",
                            partialIds.size(), partialIds);
                }

                // lastProcessedId of zero means no item was read, which also counts as incomplete
                // even though no exception is thrown.
                final boolean packIncomplete = positionLost || columnStopped || !partialIds.isEmpty() || lastProcessedId == 0;
                if (packIncomplete) {
                    markListValuesIncomplete();
                }

                // The cast requires the gate to be Office365IteratorGateImpl; its cached response
                // is what callers read as the page.
                final Office365IteratorGateImpl<ListItem> iter = (Office365IteratorGateImpl<ListItem>)iteratorGate;
                if(Objects.isNull(iter.getCachedResponse())){
                    iter.setCachedResponse(new ResponseBody<>());
                }
                final ResponseBody<List<ListItem>> cachedResponse = iter.getCachedResponse();
                // The merged items replace the values of the failed page.
                cachedResponse.setValues(listItems.values().stream().toList());
                // A null next link ends paging, unless a resume link is built below.
                cachedResponse.setNextLink(null);
                cachedResponse.setError(null);

                // Builds a next link continuing after the greatest id read; if the url had no
                // $skiptoken a random placeholder is appended first, giving the replace a unique
                // target.
                if(lastProcessedId > 0){
                    // A $skiptoken continues the listing after the last processed item
                    String currentSkipToken = Office365Util.getUrlParamValue(url, "$skiptoken");
                    if (StringUtils.isEmpty(currentSkipToken)) {
                        currentSkipToken = StringUtils.uuid();
                        url = url + "&$skiptoken=" + currentSkipToken;
                    }
                    // For lastProcessedId 31320 the new token is the URL-safe Base64 of
                    // Paged=TRUE&p_ID=31320.
                    final String newSkipToken = Base64Utils.encodeToUrlSafeString((PAGED_P_ID + lastProcessedId).getBytes(StandardCharsets.UTF_8));
                    cachedResponse.setNextLink(url.replace(currentSkipToken, newSkipToken));
                }
                // valuesLost was true until here, so a pack rebuilt without gaps reports its
                // skipped requests only as info.
                valuesLost = packIncomplete;
            }
            else {
                throw ex;
            }
        }
        } catch (Throwable th) {
            try {
                // Reporting errors are ignored so they cannot hide the original failure rethrown
                // below.
                reportFailedRequests(failedRequests, valuesLost);
            } catch (Throwable exceptionOnReporting) {
                CommonException.ignore(exceptionOnReporting);
            }
            throw th;
        }
        try {
            // Reached only when the pack was read or rebuilt; valuesLost tells whether the skipped
            // requests cost values.
            reportFailedRequests(failedRequests, valuesLost);
        } catch (Throwable exceptionOnReporting) {
            CommonException.ignore(exceptionOnReporting);
        }
    }

    /**
     * Requests a part of list items by an already converted url, with skipped time slots handed to {@code skipped}.
     */
    private List<ListItem> listItemsOf(String link, Consumer<SkipItem> skipped) {
        // Each call sends one request to the url as given; skipped time slots go to the consumer
        // rather than failing the call.
        final ResponseBody<List<ListItem>> response = getSessionFactory().getGateFactory().getGraphListItemGate().list(GateCriteria.create(link), null, skipped);
        // A null response is treated as an exhausted url, which the column walk reads as its end.
        if(Objects.isNull(response)){
            return Collections.emptyList();
        }
        // A response without values is turned into an exception carrying the error code, which the
        // column walk catches.
        if(Objects.isNull(response.getValues())){
            throw CommonException.newBuilder()
                    .setCode(com.company.product.exception.ExceptionCode.DEFAULT)
                    .setMessage("List items cannot be received by url: \"%s\", error: \"%s\"",
                            link,
                            Objects.nonNull(response.getError()) ? response.getError().getCode() : null)
                    .build();
        }
        return response.getValues();
    }

    @Override
    protected void readNextPage(IteratorGate<ListItem> page) {
        readPageSettlingSkips(page);
    }

    /**
     * Reports the requests which were skipped while the pack was read. When {@code valuesLost} is false,
     * the request is only logged. Otherwise a warning is raised, once per request url.
     */
    private void reportFailedRequests(Set<String> failedRequests, boolean valuesLost) {

        // Nothing to report also means no per-thread set is created.
        if(failedRequests.isEmpty()){
            return;
        }

        Set<String> reported = reportedRequests.get();
        if(Objects.isNull(reported)){
            reported = new HashSet<>();
            reportedRequests.set(reported);
        }

        for (String url : failedRequests) {
            // When the pack was read in full the skipped request only logs info and is not
            // recorded, so a later failing pack can still warn about the same url.
            if(!valuesLost){
                getSessionFactory().info("Request \"{}\" failed, the pack was read nevertheless", url);
                continue;
            }
            else if(!reported.add(url)){
                // The warning for this request has already been reported.
                continue;
            }
            // Raised once per url for the life of reportedRequests on this thread.
            getSessionFactory().addWarning(NotificationService.ID.error276, url);
        }

    }

    /**
     * Updates url with '$skiptoken' leading to the next item after {@code item},
     * in particular case when '$top=1'
     */
    private String updateLink(ListItem item, String link) {

        // Only single-item links are moved; multi-item links keep paging through the server's own
        // next links.
        if(Integer.parseInt(Office365Util.getUrlParamValue(link, "$top")) == 1) { // Current mode - item by item

            // Decoded so the skiptoken value can be found and replaced as plain text.
            link = StringUtils.decode(link);

            String skipToken = Office365Util.getUrlParamValue(link, "$skiptoken");
            if (StringUtils.isEmpty(skipToken)) { // Without skiptoken

                final String id = Objects.isNull(item) ?
                        "0" :
                        item.getId();
                // Without a skiptoken one is created from the item id, or from id 0 when no item
                // is given, to start before the first item.
                skipToken = Base64Utils.encodeToUrlSafeString((PAGED_P_ID + id).getBytes(StandardCharsets.UTF_8));
                link += "&$skiptoken=" + skipToken;

            } else { // With skiptoken

                // Decodes the existing token and rewrites every p_ID=N occurrence, keeping the
                // rest of the token as it was.
                final Matcher matcher = SKIP_TOKEN_PATTERN.matcher(new String(Base64Utils.decodeFromString(skipToken)));
                final String newSkipToken = matcher.replaceAll(m -> {
                    if (Objects.isNull(item)) {
                        // No item, select next item, id of which is one more
                        return P_ID + (Integer.parseInt(m.group(1)) + 1);
                    }
                    return P_ID + item.getId();
                });
                // The old encoded token is replaced in the link, which relies on it appearing only
                // as the $skiptoken value.
                link = link.replace(skipToken, Base64Utils.encodeToUrlSafeString(newSkipToken.getBytes(StandardCharsets.UTF_8)));
            }
        }
        return link;
    }

    @Override
    public List<ListItem> getNextDataPartList() {
        List<ListItem> nextDataPartList = null;

        // The size path pages a single request through the base class.
        if(gettingSize.get()){
            nextDataPartList = super.getNextDataPartList();
        }
        else{
            IteratorGate<ListItem> collectionResponse = null;

            final List<IteratorGate<ListItem>> listItemCollectionResponses = new ArrayList<>();
            final List<Set<String>> activeColumnBatches = new ArrayList<>();
            final List<IteratorGate<ListItem>> previousResponses = this.listItemCollectionResponses.get();
            final List<Set<String>> columnBatches = listItemRequestColumnBatches.get();

            boolean droppedBatch = false;
            final Set<String> droppedColumns = new TreeSet<>();
            // Each previous cursor is advanced once per call, so all batches move in step and
            // cover the same item range.
            for (int i = 0; i < previousResponses.size(); i++) {
                final IteratorGate<ListItem> listItemCollectionResponse = previousResponses.get(i);
                // A missing or shorter batch list yields null names, which makes the merge fall
                // back to a full single-item request.
                final Set<String> batchColumnNames = Objects.nonNull(columnBatches) && i < columnBatches.size() ?
                        columnBatches.get(i) :
                        null;
                if(listItemCollectionResponse.hasNext()){

                    // Reads the next page of this cursor, with the same per-column recovery as the
                    // first page.
                    obtainData(listItemCollectionResponse);

                    // The first cursor still having pages becomes the emitted one, so if cursor 0
                    // ends early a later batch is handed out.
                    if(Objects.isNull(collectionResponse)){
                        collectionResponse = listItemCollectionResponse;
                    }
                    else{
                        for (ListItem item : collectionResponse.getValue()) {
                            mergeFieldsFromBatchItem(item, listItemCollectionResponse, getSiteId(), getListId(), batchColumnNames);
                        }
                    }
                    listItemCollectionResponses.add(listItemCollectionResponse);
                    activeColumnBatches.add(batchColumnNames);
                    // Set to the emitted cursor's page on every pass, so it is null only when no
                    // cursor had pages left.
                    nextDataPartList = collectionResponse.getValue();
                }
                else {
                    // A cursor with no further pages is dropped and its column names collected for
                    // the warning.
                    droppedBatch = true;
                    if(Objects.nonNull(batchColumnNames)){
                        batchColumnNames.stream().filter(Objects::nonNull).forEach(droppedColumns::add);
                    }
                }
            }
            // Only cursors still paging are kept, with their batch names realigned by index for
            // the next call.
            this.listItemCollectionResponses.set(listItemCollectionResponses);
            listItemRequestColumnBatches.set(activeColumnBatches);

            // Dropping only some batches leaves the remaining pages without those columns, and the
            // witness bit indices no longer match, so reconciliation stops.
            if(droppedBatch && !listItemCollectionResponses.isEmpty()){
                // A column batch ran out of pages sooner than the others, so the items of the remaining pages
                // miss its columns.
                markListIncomplete();
                reportDroppedColumnBatch(droppedColumns);
                // Some batch cursors are gone, so the item ids can no longer be reconciled.
                stopItemIdReconciliation();
            }
            else if(listItemCollectionResponses.isEmpty()){
                reconcileItemIdWitnesses();
            }
            else{
                // While all cursors still page, this page's ids are added to the witnesses.
                recordPageWitnesses(listItemCollectionResponses, collectionResponse);
            }
        }
        return nextDataPartList;
    }

    /**
     * Marks the list as incomplete in the delta cursors.
     */
    private void markListIncomplete() {
        final SharePointListItemDeltaCursors cursors =
                getSessionFactory().getListItemDeltaCursors();
        // Absent delta cursors leave the list unmarked.
        if(Objects.nonNull(cursors)){
            cursors.markIncomplete(getListId());
        }
    }

    /**
     * Marks the cursor of the list as incomplete because of missing column values.
     */
    private void markListValuesIncomplete() {
        final SharePointListItemDeltaCursors cursors =
                getSessionFactory().getListItemDeltaCursors();
        // Unlike markListIncomplete this calls markCursorIncomplete, the mark used when a pack is
        // stored with missing column values.
        if(Objects.nonNull(cursors)){
            cursors.markCursorIncomplete(getListId());
        }
    }

    private void reportDroppedColumnBatch(Set<String> droppedColumns) {
        // The full sorted list goes to the log, while the notification text is cut to
        // MAX_DROPPED_COLUMNS_LENGTH.
        final String columns = joinDroppedColumns(droppedColumns);

        getSessionFactory().warn("Column batch of site id \"{}\", list id \"{}\" ran out of pages before the"
                        + " other batches: columns \"{}\" are no longer requested, so items saved from the"
                        + " remaining pages may omit them.",
                getSiteId(), getListId(), columns);

        raiseListWarningOnce(String.format(
                "SharePoint list item column batch stopped paging before the others: columns \"%s\" are no"
                        + " longer requested for this list, so items saved from the remaining pages may omit them.",
                truncateDroppedColumns(columns)));
    }

    /**
     * Reports items that were returned by some column batch but never by the emitted one.
     */
    private void reportItemIdDivergence(int itemCount) {
        getSessionFactory().warn("Column batches of site id \"{}\", list id \"{}\" disagree: {} list item(s) were"
                        + " returned by a batch but never by the enumeration, so they are missing from this recovery point.",
                getSiteId(), getListId(), itemCount);

        raiseListWarningOnce(String.format(
                "SharePoint list item column batches enumerated different items: %s item(s) were returned by one"
                        + " batch but never by the enumeration, so they are missing from this recovery point. The"
                        + " list is read in full on the next run.",
                itemCount));
    }

    /**
     * Reported when more item ids are tracked than {@link #MAX_TRACKED_ITEM_IDS}.
     */
    private void reportItemIdWindowExceeded(int trackedItemIds) {
        getSessionFactory().warn("Column batches of site id \"{}\", list id \"{}\" drifted more than {} list item(s)"
                        + " apart, so this enumeration cannot be shown to have read the list whole.",
                getSiteId(), getListId(), trackedItemIds);

        raiseListWarningOnce(String.format(
                "SharePoint list item column batches drifted more than %s item(s) apart, so this enumeration"
                        + " cannot be shown to have read the list whole. The list is read in full on the next run.",
                trackedItemIds));
    }

    /**
     * Raises the list warning only once per enumeration.
     *
     * @see #reportDroppedColumnBatch
     * @see #markListIncomplete
     */
    private void raiseListWarningOnce(String skipReason) {
        // The flag is reset by getStartDataCollectionPage, so once means once per enumeration on
        // this thread, whichever of the three reports comes first.
        if(Boolean.TRUE.equals(columnBatchDropReported.get())){
            return;
        }
        columnBatchDropReported.set(Boolean.TRUE);

        final String listId = getListId();
        final String location = String.join("/", "sites", getSiteId(), "lists", listId);
        // The location joins site and list ids in the same sites/…/lists/… form as the request
        // paths.
        getSessionFactory().addWarning(NotificationService.ID.error480,
                new ExtendedInfo()
                        .setLocation(location)
                        .setInternalId(listId)
                        .setDateTime(DateTime.now())
                        .setSourceObject("SharePoint list")
                        .setSystemErrorCode(NotificationService.ID.error480.name())
                        .setErrorDescription(skipReason));
    }

    /**
     * Adds the items of one page set to the witnesses: the emitted batch takes
     * {@link #WITNESS_BIT_EMITTED}, the batch of cursor {@code index} takes {@code index + 1}.
     *
     * @see #reconcileItemIdWitnesses
     */
    private void recordPageWitnesses(List<IteratorGate<ListItem>> responses, IteratorGate<ListItem> emittedResponse) {
        Map<String, BitSet> witnesses = itemIdWitnesses.get();
        // Nothing is tracked on the size path, when no witness map exists, or after reconciliation
        // was stopped.
        if(Objects.isNull(witnesses) || Boolean.TRUE.equals(itemIdReconciliationStopped.get())){
            return;
        }

        // Cursor i takes bit i + 1, keeping bit 0 free for the emitted batch.
        for (int i = 0; i < responses.size(); i++) {
            markWitnesses(witnesses, responses.get(i).getValue(), i + WITNESS_BIT_FIRST_CURSOR);
        }
        if(Objects.nonNull(emittedResponse)){
            markWitnesses(witnesses, emittedResponse.getValue(), WITNESS_BIT_EMITTED);
        }

        // With two cursors the bits run 0 to 2, so lastBit is 2.
        final int lastBit = responses.size();
        // Items seen by the emitted batch and every cursor are no longer tracked
        witnesses.values().removeIf(bits -> bits.nextClearBit(WITNESS_BIT_EMITTED) > lastBit);

        // Ids that stay unmatched accumulate; past 20,000 the list is marked incomplete and
        // tracking ends instead of growing the map further.
        if(witnesses.size() > MAX_TRACKED_ITEM_IDS){
            markListIncomplete();
            reportItemIdWindowExceeded(witnesses.size());
            stopItemIdReconciliation();
        }
    }

    /**
     * Adds one bit for every item id of a page; a null page adds nothing.
     */
    private static void markWitnesses(Map<String, BitSet> witnesses, List<ListItem> items, int bit) {
        if(Objects.isNull(items)){
            return;
        }
        for (ListItem item : items) {
            final String id = item.getId();
            // Items without an id cannot be matched across batches and are skipped.
            if(StringUtils.notEmpty(id)){
                witnesses.computeIfAbsent(id, key -> new BitSet()).set(bit);
            }
        }
    }

    /**
     * Called once every cursor has finished. An item returned by a cursor but never by the emitted batch
     * is reported as a divergence.
     *
     * @see #recordPageWitnesses
     */
    private void reconcileItemIdWitnesses() {
        Map<String, BitSet> witnesses = itemIdWitnesses.get();
        if(Objects.isNull(witnesses)){
            return;
        }
        // After a stop the witnesses are only cleared, since a partial map could report false
        // divergences.
        if(!Boolean.TRUE.equals(itemIdReconciliationStopped.get())){
            // Only ids lacking bit 0 are counted; an item emitted but missing from some cursor is
            // not reported here.
            final long neverEmitted = witnesses.values().stream()
                    .filter(bits -> !bits.get(WITNESS_BIT_EMITTED))
                    .count();
            if(neverEmitted > 0){
                markListIncomplete();
                reportItemIdDivergence((int)neverEmitted);
            }
        }

        // Cleared so a repeated call at the end of paging reports nothing twice.
        witnesses.clear();
    }

    private void stopItemIdReconciliation() {
        // The flag makes later record and reconcile calls skip their work until the next
        // enumeration resets it.
        itemIdReconciliationStopped.set(Boolean.TRUE);
        Map<String, BitSet> witnesses = itemIdWitnesses.get();
        // The tracked ids are released because they are no longer checked.
        if(Objects.nonNull(witnesses)){
            witnesses.clear();
        }
    }

    private static String joinDroppedColumns(Set<String> droppedColumns) {
        // The TreeSet yields the names sorted; an empty set, when no batch names were known, gives
        // "unknown".
        return droppedColumns.isEmpty() ?
                UNKNOWN_COLUMNS :
                String.join(COLUMN_NAME_SEPARATOR, droppedColumns);
    }

    private static String truncateDroppedColumns(String columns) {
        // A 300-character list becomes its first 256 characters plus "...", 259 in all.
        return columns.length() > MAX_DROPPED_COLUMNS_LENGTH ?
                columns.substring(0, MAX_DROPPED_COLUMNS_LENGTH) + TRUNCATION_MARKER :
                columns;
    }

    /**
     * Merges field values of a list item from {@code batchResponse} into the corresponding entry of the primary response.
     * <p>
     * When the item is missing from the batched page, it is requested separately. If that also gives nothing,
     * the backup continues with the fields already collected, a warning is raised and the list is marked
     * as incomplete. Otherwise the missing field values are copied into the primary response item.
     *
     * @param primaryItem   list item from the accumulated primary response
     * @param batchResponse batched response containing the list item
     * @param siteId        id of the SharePoint site
     * @param listId        id of the SharePoint list
     * @param batchColumnNames names of the columns of the batch, used by the per-item request
     */
    private void mergeFieldsFromBatchItem(ListItem primaryItem,
                                          IteratorGate<ListItem> batchResponse,
                                          String siteId,
                                          String listId,
                                          Set<String> batchColumnNames) {
        // The primary item's field map is changed in place, so the emitted page carries the merged
        // values.
        final LinkedHashMap<String, Object> fields = primaryItem.getFields();
        // A linear search by id through the batch page for every primary item.
        ListItem matchingItem = batchResponse.getValue().stream()
                .filter(candidate -> Objects.equals(primaryItem.getId(), candidate.getId()))
                .findFirst()
                .orElse(null);

        if(Objects.isNull(matchingItem)) {
            // With known batch columns only those are requested for the item; otherwise the item
            // is requested without a column limit.
            matchingItem = Objects.nonNull(batchColumnNames) ?
                    getListItem(siteId, listId, primaryItem.getId(), batchColumnNames) :
                    getListItem(siteId, listId, primaryItem.getId());

            // An item missing from both the batch page and the single request keeps only the
            // fields it already has, and the list is marked incomplete directly through the delta
            // cursors.
            if(Objects.isNull(matchingItem)){
                final String location = String.join("/", "sites", siteId, "lists", listId);
                final String skipReason = String.format(
                        "SharePoint list item field batch skipped: item id \"%s\" not in paged response and not returned by single-item request; backup continues with partial fields for this column batch.",
                        primaryItem.getId());
                getSessionFactory().warn(
                        "Skipping merge of list item fields for site id \"{}\", list id \"{}\", item id \"{}\": not present in paged batch and not returned by single-item request (backup continues with partial fields for this batch).",
                        siteId, listId, primaryItem.getId());
                getSessionFactory().addWarning(NotificationService.ID.error390,
                        new ExtendedInfo()
                                .setLocation(location)
                                .setInternalId(primaryItem.getId())
                                .setDateTime(DateTime.now())
                                .setSourceObject("SharePoint list item")
                                .setSystemErrorCode(NotificationService.ID.error390.name())
                                .setErrorDescription(skipReason));
                final SharePointListItemDeltaCursors cursors =
                        getSessionFactory().getListItemDeltaCursors();
                if(Objects.nonNull(cursors)){
                    cursors.markIncomplete(listId);
                }
                return;
            }
        }

        // Only keys absent from the primary item are copied, so its values win: with Title in both
        // and Col only in the batch, only Col is added.
        for (Map.Entry<String, Object> entry : matchingItem.getFields().entrySet()) {
            if(!fields.containsKey(entry.getKey())){
                fields.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private void removeDriveItemFieldFromFieldLists() {
        // Kept as a separate name for the two places that drop driveItem after learning the list
        // is not a document library.
        setUpNonDocumentLibraryFields();
    }

    @Override
    public SharePointListItem createDto(ListItem listItem) {
        return new SharePointListItem(listItem);
    }

    @Override
    protected AbstractSharePointRequestBuilderProvider.GettingStartDataCollectionPageErrorAction processGettingStartDataCollectionPageError(Throwable throwable, String... dataIds) {

        AbstractSharePointRequestBuilderProvider.GettingStartDataCollectionPageErrorAction result = AbstractSharePointRequestBuilderProvider.GettingStartDataCollectionPageErrorAction.THROW_EXCEPTION;

        // The second data id is checked as the list id; when the failure shows a non-library list,
        // driveItem is removed and the request is repeated instead of thrown.
        if(SharePointDocumentLibraryChecker.isNotDocumentLibraryListThrowable(throwable, dataIds[1])) {
            removeDriveItemFieldFromFieldLists();
            result = AbstractSharePointRequestBuilderProvider.GettingStartDataCollectionPageErrorAction.REPEAT;
        }

        return result;
    }

    @Override
    public Map<String, SharePointListItemFieldDescriptor> getListItemFields(String siteId,
                                                                            String listId,
                                                                            String listItemId,
                                                                            List<SPListField> fieldSet)
    {
        // Fetches one item through handleError and converts its fields; the fieldSet argument is
        // not read.
        final ListItem listItem = handleError(() -> SharePointUtils.getListItem(siteId, listId, listItemId));

        return SharePointUtils.getListItemFields(listItem);
    }

    @Override
    protected IteratorGate<ListItem> getStartDataCollectionPage(boolean gettingSize,
                                                                Map<String, String> fieldConditions,
                                                                String...dataIds)
    {
        // Delegates to the base class, which resolves the ids and calls the site and list overload
        // above.
        return super.getStartDataCollectionPage(gettingSize, fieldConditions, dataIds);
    }

    @Override
    public void removeThreadLocalData() {
        // Clears every ThreadLocal of this gate, including reportedRequests, so no state leaks to
        // the next task on a pooled thread.
        super.removeThreadLocalData();
        listItemCollectionResponses.remove();
        listItemRequestColumnBatches.remove();
        columnBatchDropReported.remove();
        itemIdWitnesses.remove();
        itemIdReconciliationStopped.remove();
        reportedRequests.remove();
        gettingSize.remove();
        columnDefinitions.remove();
    }

    /**
     * A data item is valid when it has a non-empty id.
     * @param data data item to validate
     * @return {@code true} if the data is valid
     */
    @Override
    protected boolean validateDataItem(ListItem data) {
        // Items without an id are rejected, matching the id-based merging and witness tracking.
        return StringUtils.notEmpty(data.getId());
    }

    /**
     * A Paged=TRUE&p_ID=31320 pair can be in $skiptoken.
     */
    private static final String P_ID = "p_ID=";
    /**
     * Prefix of a decoded skiptoken; appending an id gives a token that resumes after that item.
     */
    private static final String PAGED_P_ID = "Paged=TRUE&" + P_ID;
    /**
     * Captures the numeric id after p_ID= so updateLink can replace it or add one to it.
     */
    private static final Pattern SKIP_TOKEN_PATTERN = Pattern.compile("p_ID=(\\d+)");
}
