/*
 * Decides whether an item's parent folder is the target folder, given their Exchange Web Services
 * folder ids. For public folders it binds each id on the server and compares the canonical ids
 * that come back. One resolver instance is shared through the session factory's cache, and its map
 * of futures makes sure concurrent callers bind a given raw id only once. Failed binds are removed
 * from the map, so a later call binds that id again.
 */
package com.company.office365.outlook.util;

import com.company.core.data.SessionFactory;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.property.complex.FolderId;

public final class EwsFolderIdResolver {

    private static final String CACHE_KEY = EwsFolderIdResolver.class.getName();

    // errors binding the item parent folder that mean it is not the target folder
    private static final Set<ServiceError> PARENT_NOT_THE_TARGET_ERRORS = EnumSet.of(
            ServiceError.ErrorFolderNotFound,
            ServiceError.ErrorItemNotFound,
            ServiceError.ErrorAccessDenied
    );

    // canonical folder ids by raw id; failed lookups are removed so they can be retried
    private final ConcurrentMap<String, CompletableFuture<String>> canonicalIds = new ConcurrentHashMap<>();

    private EwsFolderIdResolver() {
    }

    public static EwsFolderIdResolver of(final SessionFactory<?, ?> sessionFactory) {
        // The first call for a session factory creates the resolver, and later calls return that
        // same instance; the cast assumes nothing else is stored under this key.
        return (EwsFolderIdResolver) sessionFactory.getCache().computeIfAbsent(CACHE_KEY, key -> new EwsFolderIdResolver());
    }

    /**
     * A null parent id gives false and equal raw ids give true, neither needing a server call.
     * Different raw ids count as different folders unless publicFolder is true; only then are both
     * ids resolved on the server.
     */
    public boolean isSameFolder(final SessionFactory<?, ?> sessionFactory, final ExchangeService service, final FolderId itemParentId,
                                final FolderId targetFolderId, final boolean publicFolder) throws Exception {
        final String parentRaw = Objects.isNull(itemParentId) ? null : itemParentId.getUniqueId();
        final String targetRaw = targetFolderId.getUniqueId();
        if (Objects.isNull(parentRaw)) {
            return false;
        }
        if (parentRaw.equals(targetRaw)) {
            return true;
        }
        if (!publicFolder) {
            return false;
        }
        // The target is resolved outside the try block, so any failure on the target reaches the
        // caller, even an error code from the set.
        final String targetCanonical = canonicalId(service, targetFolderId);
        final String parentCanonical;
        try {
            parentCanonical = canonicalId(service, itemParentId);
        } catch (final ServiceResponseException ex) {
            if (!PARENT_NOT_THE_TARGET_ERRORS.contains(ex.getErrorCode())) {
                throw ex;
            }
            sessionFactory.debug("Public folder id normalization: item parent \"{}\" not resolved ({}), target \"{}\" => \"{}\"",
                    parentRaw, ex.getErrorCode(), targetRaw, targetCanonical);
            return false;
        }
        final boolean same = targetCanonical.equals(parentCanonical);
        sessionFactory.debug("Public folder id normalization: item parent \"{}\" => \"{}\", target \"{}\" => \"{}\", same folder: {}",
                parentRaw, parentCanonical, targetRaw, targetCanonical, same);
        return same;
    }

    /**
     * putIfAbsent lets exactly one caller per raw id perform the bind, and every other caller
     * blocks on that caller's future. On failure the two-argument remove deletes only this
     * caller's future, and the future is then completed exceptionally, so waiting callers get the
     * same error and the next call retries.
     */
    private String canonicalId(final ExchangeService service, final FolderId folderId) throws Exception {
        final String rawId = folderId.getUniqueId();
        final CompletableFuture<String> created = new CompletableFuture<>();
        CompletableFuture<String> inFlight = this.canonicalIds.putIfAbsent(rawId, created);
        if (Objects.isNull(inFlight)) {
            inFlight = created;
            try {
                // Binding with only the id property set returns the server's own form of the
                // folder id, which is what gets compared.
                created.complete(service.bindToFolder(folderId, PropertySet.getIdOnly()).getId().getUniqueId());
            } catch (final Throwable th) {
                this.canonicalIds.remove(rawId, created);
                created.completeExceptionally(th);
            }
        }
        try {
            return inFlight.get();
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw ex;
        } catch (final ExecutionException ex) {
            final Throwable cause = ex.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw ex;
        }
    }
}
