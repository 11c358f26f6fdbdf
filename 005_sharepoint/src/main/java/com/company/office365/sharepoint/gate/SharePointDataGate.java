/*
 * A gate that reads SharePoint data D from Graph page by page and turns it into the backup's
 * items T. The select and expand field sets it sends are kept per gate instance.
 */
package com.company.office365.sharepoint.gate;

import java.util.List;
import java.util.Map;

public interface SharePointDataGate<D, T> extends SharePointFieldSetGate {

    List<D> getFirstDataPartList(boolean gettingSize, Map<String, String> fieldConditions, String... dataIds);

    List<D> getNextDataPartList();

    T createDto(D data);

    List<T> convertToDtoList(List<D> dataList);

    void initFieldSets();

    void removeThreadLocalData();
}
