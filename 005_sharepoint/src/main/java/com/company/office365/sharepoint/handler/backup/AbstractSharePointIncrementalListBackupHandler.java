/*
 * Base of the SharePoint list backups (lists, columns, content types, items): the SharePoint
 * properties and error handler, and the list fields saved with a list row.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.error.handler.ErrorHandler;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.error.handler.SharePointErrorHandlingProvider;
import com.company.office365.sharepoint.error.handler.impl.SharePointErrorHandlerImpl;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldListContainer;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;
import com.company.office365.sharepoint.util.JsonUtils;
import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The session type is fixed to SharePointSessionFactory, while subclasses still choose the item
 * and row types.
 */
public abstract class AbstractSharePointIncrementalListBackupHandler<T, R extends Row>
        extends AbstractListBackupHandler<T, R, SharePointSessionFactory<?, ?>> implements SharePointErrorHandlingProvider {

    @Autowired
    protected SharePointPropertyHolder sharePointPropertyHolder;

    /**
     * Injected by Spring through the setter below, and shared with the error-handling machinery
     * through getErrorHandler.
     */
    private SharePointErrorHandlerImpl errorHandler;

    @Autowired
    public void setErrorHandler(SharePointErrorHandlerImpl errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    @Override
    public void init(SharePointSessionFactory<?, ?> sessionFactory) {
        // This override handles init with the session factory alone. The base init runs before the
        // error handler is bound to that session factory.
        super.init(sessionFactory);
        // The null check lets init succeed when no error handler was injected.
        if (Objects.nonNull(errorHandler)) {
            errorHandler.setSessionFactory(sessionFactory);
        }
    }

    /**
     * The list fields saved with the list row (the OFFICE365_LIST_FIELDS blob), or null when none
     * can be read.
     */
    protected List<SPListField> getListFields(PointRow pointRow, SharePointListRow listRow, boolean checkDeleted) {
        // The blob is read into memory in full before parsing.
        byte[] content;
        try {
            // The whole OFFICE365_LIST_FIELDS blob of this list row and point is read. The
            // checkDeleted flag is passed to the file dao unchanged.
            content = getSessionFactory().getDaoFactory().getFileDao().readFull(listRow, pointRow, checkDeleted,
                    BlobPrefix.OFFICE365_LIST_FIELDS);
        } catch (RuntimeException e) {
            // Any runtime failure of the read is only logged as a warning with the list's external
            // id. The method then returns null, so an unreadable blob does not stop the backup.
            getSessionFactory().warn("Cannot read the saved fields of list \"{}\": {}", listRow.getExternalId(), e.getMessage());
            return null;
        }
        // Null content skips parsing. Otherwise the bytes are decoded as UTF-8 JSON into the
        // container.
        SPListFieldListContainer container = Objects.isNull(content) ? null
                : JsonUtils.fromJsonIgnoringErrors(new String(content, StandardCharsets.UTF_8), SPListFieldListContainer.class);
        // The fields sit under data.results of the container. A null container or null data gives
        // null, so callers must handle null as well as an empty list.
        return Objects.isNull(container) || Objects.isNull(container.getData()) ? null : container.getData().getResults();
    }
}
