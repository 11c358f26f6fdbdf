/*
 * Declares a paged iterator: hasNext and next fetch successive pages of items, and the next and
 * delta links, count and URL are exposed alongside. The no-argument next passes a null skip-item
 * callback. setMaxPageSize rejects page-size hints unless overridden.
 */
package com.company.core.gate;

import com.company.core.util.SkipItem;

import java.util.List;
import java.util.function.Consumer;

public interface IteratorGate<T> {
    boolean hasNext();

    default List<T> next() {
        return next(null);
    }

    List<T> next(Consumer<SkipItem> skipItemHelper);

    List<T> getValue();

    String getNextLink();

    String getDeltaLink();

    long getCount();


    void hasError();

    String getUrl();

    void setUrl(String url);

    /**
     * Informs the implementation about the desired number of items per page.
     * Default implementation throws UnsupportedOperationException.
     */
    default void setMaxPageSize(Integer maxPageSize) {
        throw new UnsupportedOperationException("Page size preference is not supported by " + getClass().getName());
    }
}
