/*
 * Base of the gates over the data of one list (columns, items): the first two data ids name the
 * site and the list, which are kept per thread while the list is read.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.gate.IteratorGate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class AbstractSharePointListDataGate<D, T> extends AbstractSharePointRequestBuilderProvider<D, T> {

    private final ThreadLocal<String> siteId = new ThreadLocal<>();
    private final ThreadLocal<String> listId = new ThreadLocal<>();

    protected abstract IteratorGate<D> getStartDataCollectionPage(boolean gettingSize, Map<String, String> fieldConditions,
                                                                   String siteId, String listId, String... dataIds);

    /**
     * dataIds are the site id, the list id and the ids that narrow the request further.
     */
    @Override
    protected IteratorGate<D> getStartDataCollectionPage(boolean gettingSize, Map<String, String> fieldConditions,
                                                         String... dataIds) {
        siteId.set(dataIds[0]);
        listId.set(dataIds[1]);
        return getStartDataCollectionPage(gettingSize, fieldConditions, dataIds[0], dataIds[1],
                Arrays.copyOfRange(dataIds, 2, dataIds.length));
    }

    protected String getSiteId() {
        return siteId.get();
    }

    protected String getListId() {
        return listId.get();
    }

    public List<T> getFirstItemPart(boolean gettingSize, String... dataIds) {
        return convertToDtoList(getFirstDataPartList(gettingSize, null, dataIds));
    }

    /**
     * The items of the next page, or null after the last page.
     */
    public List<T> getNextItemPart() {
        List<D> dataList = getNextDataPartList();
        return Objects.isNull(dataList) ? null : convertToDtoList(dataList);
    }

    @Override
    public void removeThreadLocalData() {
        super.removeThreadLocalData();
        siteId.remove();
        listId.remove();
    }
}
