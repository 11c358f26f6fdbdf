/*
 * Adjusts the Office 365 base gate for Graph list items: internal errors are retried after a
 * 3-second pause, and skip-based paging is refused.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.GraphListItemGate;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.Constants;
import com.company.product.util.ThreadUtils;
import com.microsoft.graph.models.extensions.ListItem;

import java.util.Objects;

public class GraphListItemGateImpl extends AbstractOffice365Gate<ListItem> implements GraphListItemGate {
    public GraphListItemGateImpl(SharePointSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    /**
     * Sleeps 3 seconds before every decision, then allows a retry for counts 0, 1 and 2; at 3 the
     * pause still happens and false is returned.
     */
    protected boolean retryOrHandleInternalError(int internalErrorsRetries) {
        ThreadUtils.sleep(Constants.MILLIS_IN_SECOND * 3L);

        return internalErrorsRetries < 3;
    }

    /**
     * Any error throws, with GENERAL_EXCEPTION when the Graph code is generalException and DEFAULT
     * otherwise; without an error only a warning is logged and the URL is returned unchanged.
     */
    protected String updateUrlWithSkipParameter(String url, com.company.office365.outlook.gate.model.item.Error error) {
        if (Objects.nonNull(error)) {
            throw CommonException.newBuilder()
                    .setCode(Objects.equals("generalException", error.getCode())
                            ? ExceptionCode.GENERAL_EXCEPTION : ExceptionCode.DEFAULT)
                    .setMessage("Skip not allowed for url: \"%s\", code: \"%s\", message: \"%s\"", url, error.getCode(), error.getMessage())
                    .build();
        }

        getSessionFactory().warn("Update of \"skip\" parameter is not applied for get list items via ms graph API");

        return url;
    }

    /**
     * Only the error-free case reaches the base top-limit adjustment; when there is an error, the
     * URL is kept as is.
     */
    @Override
    protected String modifyUrlTopLimit(String url, com.company.office365.outlook.gate.model.item.Error error) {
        if (Objects.isNull(error)) {
            return super.modifyUrlTopLimit(url, error);
        }

        return url;
    }

}
