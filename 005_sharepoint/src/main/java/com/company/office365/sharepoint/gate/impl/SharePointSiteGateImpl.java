/*
 * Builds and caches a flat list of SharePoint sites for a session. The list starts from either one
 * named site or all top-level sites, then adds every sub-site found by a depth-first walk over
 * paged Graph requests. Each site is marked active when its id is in the requested id set, and is
 * tagged with its parent id and tree depth. Inactive leaves are then pruned over and over, so only
 * active sites and their ancestors remain. Results are cached per site id and id set under
 * cacheLock. Closing the cache sets a flag that page fetches and cache access check, so running
 * walks stop with SiteTreeWalkAbandonedException and later lookups fail the same way.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.gate.CacheableGate;
import com.company.core.gate.IteratorGate;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.sharepoint.gate.SharePointSiteGate;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.Site;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointSiteGateImpl extends AbstractSharePointGate<Site, SharePointSite> implements SharePointSiteGate, CacheableGate {

    /**
     * Depth given to the sites at the root of a walk; their direct sub-sites get 1, and each
     * further level adds one.
     */
    private static final int TOP_LEVEL_TREE_DEPTH = 0;

    /**
     * Keyed by SiteCacheKey, so callers passing equal site ids and equal id sets share one result;
     * the values are unmodifiable lists published under cacheLock.
     */
    private final Map<SiteCacheKey, List<SharePointSite>> sharePointSiteCache = new ConcurrentHashMap<>();

    // Guards the cache and the closed flag together. It is held only briefly around cache reads
    // and writes, never across a whole tree walk.
    private final Object cacheLock = new Object();

    // Set under cacheLock by closeDataCache(); once set, cache access and running tree walks
    // are abandoned.
    private volatile boolean cacheClosed;

    public List<Site> getFirstDataPartList(boolean gettingSize, Map<String, String> fieldConditions, String... dataIds) {
        return null;
    }

    @Override
    public List<SharePointSite> getFirstItemPart(boolean gettingSize, String... dataIds) {
        return null;
    }

    @Override
    public SharePointSite createDto(Site site) {
        return new SharePointSite(site);
    }

    public List<Site> getNextDataPartList() {
        return null;
    }

    @Override
    public List<SharePointSite> getNextItemPart() {
        return null;
    }

    /**
     * Shares closeDataCache's effect, so after a clear the cache stays closed and
     * getSharePointSites throws instead of rebuilding.
     */
    public void clearDataCache() {
        closeDataCache();
    }

    @Override
    public void closeDataCache() {
        // Setting the flag and clearing under one lock means a walk that finishes afterwards sees
        // cacheClosed in its publishing block and throws, rather than putting a result back into
        // the emptied map.
        synchronized (cacheLock) {
            cacheClosed = true;
            sharePointSiteCache.clear();
        }
    }

    /**
     * The check in getSiteCollectionPageSites sits outside its try, so this exception is not taken
     * for a request failure and unwinds the whole recursive walk.
     */
    private void abandonIfClosed() {
        if (cacheClosed) {
            throw new SiteTreeWalkAbandonedException();
        }
    }

    @Override
    public Site getSite(String siteId, Set<String> selectFieldSet, Set<String> expandFieldSet) {
        // The catch also receives the ITEM_NOT_FOUND exception thrown below for a null response,
        // so that case can take the same retry path as a failed request.
        try {
            Site site = executeGetSiteRequest(siteId, selectFieldSet, expandFieldSet);
            if (Objects.isNull(site)) {
                throw CommonException.newBuilder().setCode(ExceptionCode.ITEM_NOT_FOUND).build();
            }
            return site;
        } catch (Throwable t) {
            // When the site is reported missing and drive was expanded, the request is repeated
            // once with only drive removed; for example, expand {drive, lists} is retried with
            // {lists}. Any other failure is rewrapped by CommonException.build.
            if (SharePointUtils.itemNotFoundErrorHasOccurred(t) && Objects.nonNull(expandFieldSet) && expandFieldSet.contains("drive")) {
                // Checked before the second request, so a closed gate issues no further call.
                abandonIfClosed();
                return executeGetSiteRequest(siteId, selectFieldSet, expandFieldSet.stream().filter(f -> !f.equals("drive")).collect(Collectors.toSet()));
            }
            throw CommonException.build(t);
        }
    }

    /**
     * Targets sites/{siteId}; an empty select or expand set adds no query option at all.
     */
    private Site executeGetSiteRequest(String siteId, Set<String> selectFieldSet, Set<String> expandFieldSet) {
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "sites", siteId));
        if (!expandFieldSet.isEmpty()) {
            criteria.setParam("$expand", getFields(expandFieldSet));
        }
        if (!selectFieldSet.isEmpty()) {
            criteria.setParam("$select", getFields(selectFieldSet));
        }
        return getSessionFactory().getGateFactory().getGraphSiteGate().get(criteria);
    }

    @Override
    public List<SharePointSite> getSharePointSites(String siteId, Set<String> subSiteIdSet) {
        // Built before locking; the key copies the id set, so a caller that later changes its own
        // set cannot alter a cached entry's key.
        SiteCacheKey cacheKey = new SiteCacheKey(siteId, subSiteIdSet);
        synchronized (cacheLock) {
            abandonIfClosed();
            List<SharePointSite> cached = sharePointSiteCache.get(cacheKey);
            if (Objects.nonNull(cached)) {
                return cached;
            }
        }

        // The walk runs outside cacheLock, so closeDataCache is never stalled behind a walk in
        // progress. Concurrent walks on the same key may both run; the putIfAbsent below keeps a
        // single result so callers always observe the same instance.
        List<SharePointSite> sites = walkSiteTree(siteId, subSiteIdSet);

        synchronized (cacheLock) {
            // Checked again because closeDataCache may have run during the walk; without this
            // check the walk's result would refill the cleared map.
            abandonIfClosed();
            // Wrapped so that callers sharing the cached list cannot modify it.
            List<SharePointSite> published = Collections.unmodifiableList(sites);
            List<SharePointSite> alreadyPublished = sharePointSiteCache.putIfAbsent(cacheKey, published);
            return Objects.nonNull(alreadyPublished) ? alreadyPublished : published;
        }
    }

    /**
     * Top-level sites get depth 0 and a null parent; each is then expanded depth-first, so the
     * list holds every fetched site before pruning.
     */
    private List<SharePointSite> walkSiteTree(String siteId, Set<String> subSiteIdSet) {
        List<SharePointSite> topLevelSites = convertToSharePointSites(
                StringUtils.notEmpty(siteId) ?
                        new ArrayList<>(Collections.singleton(getSite(siteId))) :
                        getTopLevelSites(),
                subSiteIdSet, null, TOP_LEVEL_TREE_DEPTH);

        List<SharePointSite> sites = new ArrayList<>(topLevelSites);
        // Recurses through the private tree-walking overload, not the cached public method, and
        // appends into the shared list.
        for (SharePointSite sharePointSite : topLevelSites) {
            getSharePointSites(sharePointSite, subSiteIdSet, 1, sites);
        }

        // Repeatedly prune inactive leaf sites until none remain
        List<String> notActiveLeafSites;
        // A leaf is a site that no other listed site names as its parent. For A(active) ->
        // B(inactive) -> C(inactive), the first pass drops C and the second drops B, which is now
        // a leaf. The third pass finds nothing and the loop ends, leaving A.
        do {
            // Copied to an effectively final local so the lambdas can read it while sites is
            // reassigned below.
            List<SharePointSite> finalSharePointSites = sites;
            notActiveLeafSites = sites.stream()
                    .filter(s -> (!s.isActive() &&
                            finalSharePointSites.stream().noneMatch(s1 -> Objects.equals(s1.getParentId(), s.getId()))))
                    .map(BaseResponse::getId)
                    .collect(Collectors.toList());
            if (!notActiveLeafSites.isEmpty()) {
                List<String> finalNotActiveLeafSites = notActiveLeafSites;
                sites = sites.stream().filter(s -> finalNotActiveLeafSites.stream().noneMatch(n -> Objects.equals(n, s.getId())))
                        .collect(Collectors.toList());
            }
        } while (!notActiveLeafSites.isEmpty());
        return sites;
    }

    /**
     * Treats a null site id as empty and a null id set as the empty set, so null and empty inputs
     * share one entry. The set is copied and wrapped, so the key's hash cannot change after
     * insertion.
     */
    private static final class SiteCacheKey {
        private final String siteId;
        private final Set<String> subSiteIds;

        private SiteCacheKey(String siteId, Set<String> subSiteIds) {
            this.siteId = Objects.isNull(siteId) ? "" : siteId;
            this.subSiteIds = Objects.isNull(subSiteIds) ?
                    Collections.emptySet() :
                    Collections.unmodifiableSet(new HashSet<>(subSiteIds));
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof SiteCacheKey)) {
                return false;
            }
            SiteCacheKey that = (SiteCacheKey) other;
            // Set equality ignores order, so {a, b} and {b, a} give the same key.
            return siteId.equals(that.siteId) && subSiteIds.equals(that.subSiteIds);
        }

        @Override
        public int hashCode() {
            return Objects.hash(siteId, subSiteIds);
        }
    }

    @Override
    public List<Site> getTopLevelSites() {
        // The top-level listing sets no $select or $top, unlike getSubSites.
        GateCriteria criteria = Office365Util.createCriteriaV1("sites");
        return getSiteCollectionPageSites(criteria);
    }

    @Override
    public List<Site> getSubSites(String siteEid) {
        // Pages sub-sites 100 at a time with the configured select fields; this $top is the value
        // that updateTopParameterUrl halves on not-found errors.
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "sites", siteEid, "sites"))
                .setParam("$select", getSelectFields())
                .setParam("$top", 100);
        return getSiteCollectionPageSites(criteria);
    }

    /**
     * Drains every page of the bound iterator into one list, and the loop asks hasNext again after
     * a handled error. On not-found the URL is shrunk; invalid-request errors are retried. Any
     * other error goes to throwError.
     */
    private List<Site> getSiteCollectionPageSites(GateCriteria criteria) {
        List<Site> sites = new ArrayList<>();
        IteratorGate<Site> siteCollectionPage = getSessionFactory().getGateFactory().getGraphSiteGate().bind(criteria);
        int attempts = 0;
        while (siteCollectionPage.hasNext()) {
            abandonIfClosed();
            try {
                sites.addAll(siteCollectionPage.next());
            } catch (Throwable t) {
                // Shrinking on not-found does not count toward the retry limit.
                if (SharePointUtils.itemNotFoundErrorHasOccurred(t) && canReduceCollectionRequest(siteCollectionPage)) {
                    updateTopParameterUrl(siteCollectionPage);
                } else if (attempts++ < 20 && SharePointUtils.invalidRequestErrorHasOccurred(t)) {
                    CommonException.ignore(t);
                    getSessionFactory().info("Retry attempt to get sites \"{}\" info {}", siteCollectionPage.getNextLink(), attempts);
                } else {
                    throwError(t);
                }
            }
        }
        return sites;
    }

    /**
     * Reducible while $top is above 1, or at 1 while $expand is still present, which
     * updateTopParameterUrl then drops; with no URL or no $top it returns false.
     */
    private boolean canReduceCollectionRequest(IteratorGate<Site> siteCollectionPage) {
        Integer limit = getTopParameterInUrl(siteCollectionPage);
        if (Objects.isNull(limit)) {
            return false;
        }
        return limit > 1 || StringUtils.notEmpty((Office365Util.getUrlParamValue(siteCollectionPage.getUrl(), "$expand")));
    }

    private Integer getTopParameterInUrl(IteratorGate<Site> siteCollectionPage) {
        String url = siteCollectionPage.getUrl();
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        String currentTopValue = Office365Util.getUrlParamValue(url, "$top");
        if (StringUtils.isEmpty(currentTopValue)) {
            return null;
        }
        return Integer.parseInt(currentTopValue);
    }

    /**
     * Halves $top by integer division: 100 -> 50 -> 25 -> 12 -> 6 -> 3 -> 1. At 1 it removes
     * $expand and restarts at 100, so a second descent to 1 without $expand makes
     * canReduceCollectionRequest false and the error is thrown. It runs only after that check
     * passed, so limit is non-null here.
     */
    private void updateTopParameterUrl(IteratorGate<Site> siteCollectionPage) {
        Integer limit = getTopParameterInUrl(siteCollectionPage);
        String url = siteCollectionPage.getUrl();
        if (limit <= 1) {
            url = Office365Util.removeQueryParamFromUrl(url, "$expand");
            limit = 100;
        } else {
            limit /= 2;
        }
        url = Office365Util.modifyUrlTopLimit(url, limit);
        getSessionFactory().info("Change URL \"{}\" to \"{}\"", siteCollectionPage.getUrl(), url);
        siteCollectionPage.setUrl(url);
    }

    /**
     * Marks a site active only when its id is in siteIdSet. A null set counts as empty, which
     * leaves every site inactive, so the pruning in walkSiteTree removes them all.
     */
    private List<SharePointSite> convertToSharePointSites(List<Site> sites, Set<String> siteIdSet, String parentSiteId, int treeDepth) {
        if (Objects.isNull(siteIdSet)) {
            siteIdSet = Collections.emptySet();
        }
        List<SharePointSite> result = new ArrayList<>(sites.size());
        for (Site site : sites) {
            SharePointSite dto = createDto(site);
            dto.setActive(siteIdSet.contains(site.getId()));
            dto.setParentId(parentSiteId);
            dto.setTreeDepth(treeDepth);
            result.add(dto);
        }
        return result;
    }

    /**
     * Fetches the direct sub-sites using the id of the wrapped Graph site and appends them all,
     * then recurses into each with depth plus one; parent links use the DTO's id.
     */
    private void getSharePointSites(SharePointSite sharePointSite, Set<String> siteIdSet, int treeDepth, List<SharePointSite> sharePointSites) {
        String parentSiteId = sharePointSite.getId();
        List<SharePointSite> sharePointSubSites = convertToSharePointSites(
                getSubSites(sharePointSite.getSite().getId()), siteIdSet, parentSiteId, treeDepth);

        sharePointSites.addAll(sharePointSubSites);
        for (SharePointSite sharePointSubSite : sharePointSubSites) {
            getSharePointSites(sharePointSubSite, siteIdSet, treeDepth + 1, sharePointSites);
        }
    }
}
