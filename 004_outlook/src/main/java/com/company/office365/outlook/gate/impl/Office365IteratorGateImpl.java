/*
 * Pages through a list endpoint, one page per next() call. Each response is cached, and its next
 * link becomes the URI of the following request. hasNext is true before the first fetch and while
 * the cached page still has a non-empty next link. An error carried in a response is thrown as a
 * CommonException when values are read. setUrl restarts paging from a fresh criteria.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public class Office365IteratorGateImpl<T extends BaseResponse> implements IteratorGate<T> {

    /**
     * Value prefix for the Prefer header; setMaxPageSize appends the number, so 50 gives
     * "odata.maxpagesize=50".
     */
    static final String MAX_PAGE_SIZE_PREFERENCE = "odata.maxpagesize=";

    private GateCriteria criteria;
    private final AbstractOffice365Gate<T> gate;
    /**
     * Last page fetched; null means nothing has been fetched since construction or the last
     * setUrl.
     */
    private ResponseBody<List<T>> cachedResponse;

    public Office365IteratorGateImpl(GateCriteria criteria, AbstractOffice365Gate<T> gate) {
        // Cloned so that URI and header changes made while paging never alter the caller's
        // criteria.
        this.criteria = criteria.clone();
        this.gate = gate;
    }

    @Override
    public boolean hasNext() {
        return Objects.isNull(cachedResponse) || StringUtils.notEmpty(cachedResponse.getNextLink());
    }

    @Override
    public List<T> next(Consumer<SkipItem> callbackSkip) {
        // The first call uses the original URI; every later call requests the previous page's next
        // link.
        if (Objects.nonNull(cachedResponse)) {
            criteria.setUri(cachedResponse.getNextLink());
        }
        cachedResponse = gate.list(criteria, null, callbackSkip);
        return getValue("Response result is 'null'");
    }

    public List<T> getValue() {
        return getValue("First of all you should to call next method");
    }

    private List<T> getValue(String nullResponseErrorMessage) {
        // The error check comes first, so an error response throws with its code instead of
        // yielding an empty page.
        hasError();
        if (Objects.isNull(cachedResponse)) {
            throw CommonException.build("%s for URL:\"%s\"", nullResponseErrorMessage, criteria.getUri());
        }
        // A page without values yields an empty list, never null.
        return CommonUtils.valueOrDefault(cachedResponse.getValues(), Collections::emptyList);
    }

    @Override
    public String getNextLink() {
        if (Objects.isNull(cachedResponse)) {
            return "";
        }
        return cachedResponse.getNextLink();
    }

    @Override
    public String getDeltaLink() {
        if (Objects.isNull(cachedResponse)) {
            return "";
        }
        return cachedResponse.getDeltaLink();
    }

    public long getCount() {
        if (Objects.isNull(cachedResponse)) {
            return 0;
        }
        return CommonUtils.valueOrDefault(cachedResponse.getTotalCount(), 0L);
    }

    public void hasError() {
        if (Objects.isNull(cachedResponse)) {
            return;
        }
        if (Objects.nonNull(cachedResponse.getError())) {
            CommonException.Builder builder = CommonException.newBuilder();
            String code = cachedResponse.getError().getCode();

            // Both codes map to ITEM_NOT_FOUND and 30108 maps to MS_GRAPH_INTERNAL_ERROR; any
            // other code still throws, with the builder's default code.
            if (Objects.equals(code, "itemNotFound") || Objects.equals(code, "20102")) {
                builder.setCode(ExceptionCode.ITEM_NOT_FOUND);
            }
            if (Objects.equals(code, "30108")) {
                builder.setCode(ExceptionCode.MS_GRAPH_INTERNAL_ERROR);
            }

            throw builder.setId(PrimaryProtocolExtender.ErrorCode.GENERIC.getCode())
                .setMessage("[%s] %s", code, cachedResponse.getError().getMessage())
                .build();
        }
    }

    public String getUrl() {
        return criteria.getUri();
    }

    public void setUrl(String url) {
        // The criteria is replaced entirely, so a Prefer page size set earlier is dropped.
        // Clearing the cache makes hasNext true again.
        criteria = GateCriteria.create(url);
        cachedResponse = null;
    }

    @Override
    public void setMaxPageSize(Integer maxPageSize) {
        if (Objects.isNull(maxPageSize)) {
            // Null removes the header, so later requests carry no page-size preference.
            criteria.getHeaders().remove("Prefer");
            return;
        }
        criteria.setHeader("Prefer", MAX_PAGE_SIZE_PREFERENCE + maxPageSize);
    }

    public ResponseBody<List<T>> getCachedResponse() {
        return cachedResponse;
    }

    public void setCachedResponse(ResponseBody<List<T>> cachedResponse) {
        this.cachedResponse = cachedResponse;
    }
}
