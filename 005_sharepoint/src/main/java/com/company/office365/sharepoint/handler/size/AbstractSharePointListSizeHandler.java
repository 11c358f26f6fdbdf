/*
 * Sums the sizes of the items of one parent (for example the lists of a site), read page by page
 * through the item gate.
 */
package com.company.office365.sharepoint.handler.size;

import com.company.core.gate.ItemGate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.handler.AbstractSharePointHandler;
import com.company.product.util.LongUtils;

import java.util.List;
import java.util.Objects;

/**
 * Adds up the sizes of the items behind the ids given to init: doHandle starts from initResult,
 * reads the first part from the subclass's gate and then the next parts, adds each item's size and
 * counts the items, with preProcessItems and postProcessItems as hooks before and after.
 */
public abstract class AbstractSharePointListSizeHandler<T> extends AbstractSharePointHandler<Long> {

    /**
     * Null until init runs, so init must come before doHandle.
     */
    private String[] dataIds;
    private boolean gettingSize;

    protected abstract Long initResult();

    protected abstract ItemGate<T> getItemGate();

    protected abstract Long getItemSize(T item);

    public void init(SharePointSessionFactory<?, ?> sessionFactory, String... dataIds) {
        super.init(sessionFactory);
        this.dataIds = dataIds;
    }

    protected void setGettingSize(boolean gettingSize) {
        this.gettingSize = gettingSize;
    }

    @Override
    protected Long doHandle() {
        Long result = initResult();
        int itemCount = 0;
        preProcessItems(dataIds);
        ItemGate<T> itemGate = getItemGate();
        List<T> items = itemGate.getFirstItemPart(gettingSize, dataIds);
        // A null part ends the paging; an empty list adds nothing, and the next part is still
        // asked for.
        while (Objects.nonNull(items)) {
            for (T item : items) {
                getSessionFactory().isAborted();
                result = LongUtils.longSum(result, getItemSize(item));
                itemCount++;
            }
            items = itemGate.getNextItemPart();
        }
        // E.g. sizes 10, 20 and 30 from a start of 0 reach this hook as count 3 and total 60.
        postProcessItems(dataIds, itemCount, result);
        return result;
    }

    protected void preProcessItems(String[] dataIds) {
    }

    protected void postProcessItems(String[] dataIds, int itemCount, Long result) {
    }

    protected int getMaxThreadCount() {
        return 1;
    }

    protected int getMinItemCountToBeParalleled() {
        return Integer.MAX_VALUE;
    }
}
