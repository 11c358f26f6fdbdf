/*
 * Base of the SharePoint Graph gates over data D that the backup handles as items T: the $select
 * and $expand field sets, the conversion of data to items, and failure handling through the
 * session's SharePoint error handler.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.office365.sharepoint.error.handler.impl.SharePointErrorHandlerImpl;
import com.company.office365.sharepoint.gate.SharePointDataGate;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.exception.CommonException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSharePointGate<D, T> extends BaseSharePointApiGate implements SharePointDataGate<D, T> {

    private final Set<String> selectFieldSet = new ConcurrentSkipListSet<>();
    private final Set<String> expandFieldSet = new ConcurrentSkipListSet<>();

    @Autowired
    public void setErrorHandler(SharePointErrorHandlerImpl errorHandler) {
        super.setErrorHandler(errorHandler);
    }

    @Override
    public Set<String> getSelectFieldSet() {
        return selectFieldSet;
    }

    @Override
    public Set<String> getExpandFieldSet() {
        return expandFieldSet;
    }

    @Override
    public void addFieldToSelectFieldSet(String field) {
        selectFieldSet.add(field);
    }

    @Override
    public void addFieldToExpandFieldSet(String field) {
        expandFieldSet.add(field);
    }

    /**
     * Fills the field sets anew from the gate's kind.
     */
    @Override
    public void initFieldSets() {
        selectFieldSet.clear();
        expandFieldSet.clear();
        initSelectFieldSet();
        initExpandFieldSet();
    }

    /**
     * The fields joined for a $select or $expand parameter.
     */
    protected String getFields(Set<String> fields) {
        return String.join(",", fields);
    }

    protected String getSelectFields() {
        return getFields(selectFieldSet);
    }

    protected String getExpandFields() {
        return getFields(expandFieldSet);
    }

    @Override
    public List<T> convertToDtoList(List<D> dataList) {
        if (Objects.isNull(dataList)) {
            return new ArrayList<>();
        }
        return dataList.stream().map(this::createDto).collect(Collectors.toList());
    }

    @Override
    public void removeThreadLocalData() {
    }

    /**
     * The supplier's result, or null when Graph reports the item as not found.
     */
    public <R> R handleErrorIgnoringItemNotFound(Supplier<R> supplier) {
        try {
            return handleError(supplier);
        } catch (Throwable t) {
            if (SharePointUtils.itemNotFoundErrorHasOccurred(t)) {
                CommonException.ignore(t);
                return null;
            }
            throw CommonException.cast(t);
        }
    }

    /**
     * The supplier's result, or null when Graph reports that an item of that name already exists.
     */
    protected <R> R handleErrorIgnoringNameAlreadyExists(Supplier<R> supplier) {
        try {
            return handleError(supplier);
        } catch (Throwable t) {
            if (Objects.nonNull(t.getMessage()) && t.getMessage().contains("nameAlreadyExists")
                    || Objects.nonNull(SharePointUtils.getSharePointOnlineServiceException(t))
                    && SharePointUtils.isSharePointOnlineServiceExceptionConflictStatusCode(t)) {
                CommonException.ignore(t);
                return null;
            }
            throw CommonException.cast(t);
        }
    }
}
