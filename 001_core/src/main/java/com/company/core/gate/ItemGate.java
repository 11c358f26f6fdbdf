/*
 * Reads the items of one kind in parts: the first part for the given parent ids (or their sizes
 * only), then the next parts until an empty or null one.
 */
package com.company.core.gate;

import java.util.List;

public interface ItemGate<T> {
    List<T> getFirstItemPart(boolean gettingSize, String... dataIds);

    List<T> getNextItemPart();
}
