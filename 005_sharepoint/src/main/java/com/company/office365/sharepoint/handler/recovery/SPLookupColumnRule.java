/*
 * Decides how lookup columns of a saved list are treated during recovery. The static part collects
 * lookup definitions from saved list fields and saved column rows into LookupField values keyed by
 * internal name, normalizes GUIDs and links dependent lookups to their primary field. The instance
 * part answers whether the list a lookup points to exists on the target, querying the SharePoint
 * gates and caching each answer in listOnTargetSite, so repeated questions about the same list
 * cost one request per instance. Site ids are handled as three comma-separated parts, the third
 * being the web id.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.data.FetchOutcome;
import com.company.core.data.GateCriteria;
import com.company.office365.sharepoint.dao.model.SharePointListColumnRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.util.JsonUtils;
import com.microsoft.graph.models.extensions.LookupColumn;
import com.microsoft.graph.models.extensions.Site;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import static com.company.office365.sharepoint.util.SharePointUtils.isSharePointOnlineServiceExceptionNotFoundStatusCode;
import static com.company.office365.util.Office365Util.createCriteriaV1;
import static com.company.product.exception.CommonException.newBuilder;
import static com.company.product.util.StringUtils.notEmpty;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

final class SPLookupColumnRule {

    /**
     * Message of the exception thrown once every web request attempt has failed.
     */
    private static final String MSG_IT_IS_IMPOSSIBLE_TO_OBTAIN_WEB =
            "It is impossible to obtain the web with site id \"%s\", which has the list with id \"%s\" looked up by a"
                    + " column (attempt %d of %d, outcome: %s)";
    /**
     * Warning logged before each repeated web request.
     */
    private static final String MSG_WEB_IS_NOT_OBTAINED =
            "The web with site id \"%s\", which has the list with id \"%s\" looked up by a column, is not obtained"
                    + " (attempt %d of %d, outcome: %s). Let's request it again";

    private static final int FIELD_TYPE_KIND_LOOKUP = 7;

    /**
     * Compared against lower-cased internal names; matching fields are never collected as lookups.
     */
    private static final Set<String> CATCH_ALL_LOOKUP_FIELD_NAMES = new HashSet<>(Arrays.asList(
            "taxcatchall", "taxcatchallid", "taxcatchalllabel"));

    /**
     * Only lower-case GUIDs match, so toGuid lowercases before matching.
     */
    private static final Pattern GUID_PATTERN = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    private static final String SITE_ID_SEPARATOR = ",";
    private static final int SITE_ID_PART_COUNT = 3;
    /**
     * Index of the web id in an external site id split on SITE_ID_SEPARATOR.
     */
    private static final int SITE_ID_WEB_ID_INDEX = 2;

    private static final String KEY_SEPARATOR = "|";

    private static final String WEB_SELECT_FIELDS = "id,webUrl";

    /**
     * The web request is tried at most this many times before getWebUrl throws.
     */
    private static final int WEB_REQUEST_MAX_ATTEMPT_NUMBER = 2;

    /**
     * Caches list existence answers by key, shared by all calls on this instance so each list is
     * queried once.
     */
    private final Map<String, Boolean> listOnTargetSite = new HashMap<>();

    /**
     * Saved fields take precedence: a column row is added only when no field with the same
     * internal name was collected, and the LinkedHashMap keeps fields first, then columns, in
     * input order. A field counts as a lookup when its field type kind equals
     * FIELD_TYPE_KIND_LOOKUP and its LookupList holds a valid, non-empty GUID.
     */
    static Map<String, LookupField> getLookupFields(final List<SPListField> savedFields,
            final List<SharePointListColumnRow> savedColumns) {
        final Map<String, LookupField> fields = new LinkedHashMap<>();

        for (SPListField field : savedFields) {
            final String internalName = field.getInternalName();
            final String listId = toGuid(field.get("LookupList"));

            if (Objects.equals(field.getFieldTypeKind(), FIELD_TYPE_KIND_LOOKUP) && nonNull(listId)
                    && nonNull(internalName) && !isCatchAllLookupField(internalName)) {
                addLookupField(
                        fields,
                        new LookupField(internalName, field.getTitle(), field.getId(), listId,
                                toGuid(field.get("LookupWebId")), toGuid(field.get("PrimaryFieldId")),
                                Boolean.TRUE.equals(field.get("ReadOnlyField"))));
            }
        }

        for (SharePointListColumnRow columnRow : savedColumns) {
            final String internalName = columnRow.getName();
            // A null parse result leaves listId null, so the row is skipped. Column rows carry no
            // web id, so their LookupField has a null webId.
            final LookupColumn lookup = JsonUtils.fromJsonIgnoringErrors(columnRow.getLookup(), LookupColumn.class);
            final String listId = nonNull(lookup) ? toGuid(lookup.listId) : null;

            if (nonNull(listId) && nonNull(internalName) && !fields.containsKey(internalName)
                    && !isCatchAllLookupField(internalName)) {
                addLookupField(
                        fields,
                        new LookupField(internalName, columnRow.getDisplayName(), columnRow.getExternalId(), listId,
                                null, toGuid(lookup.primaryLookupColumnId), columnRow.isReadOnly()));
            }
        }

        return fields;
    }

    /**
     * Returns null for a non-dependent field, or when no collected field's normalized column id
     * equals its primaryFieldId.
     */
    static LookupField getPrimaryField(final Collection<LookupField> lookupFields, final LookupField lookupField) {
        if (!lookupField.isDependent()) {
            return null;
        }

        return lookupFields.stream()
                .filter(field -> lookupField.primaryFieldId.equals(toGuid(field.columnId)))
                .findFirst()
                .orElse(null);
    }

    /**
     * Read-only lookups are dropped unless they are dependent, so a read-only field with a primary
     * field id is kept.
     */
    private static void addLookupField(final Map<String, LookupField> fields, final LookupField lookupField) {
        if (lookupField.isDependent() || !lookupField.readOnly) {
            fields.put(lookupField.internalName, lookupField);
        }
    }

    private static boolean isCatchAllLookupField(final String internalName) {
        return CATCH_ALL_LOOKUP_FIELD_NAMES.contains(internalName.toLowerCase(Locale.ROOT));
    }

    /**
     * When the lookup names a web that is neither the source web nor the target web, the list sits
     * on another web. That case is true only when source and target site ids match ignoring case
     * and the list is found on that web in the target site. Otherwise the list is looked for on
     * the target web. The two cases are cached under different key shapes.
     */
    boolean isOriginalListOnTargetSite(final SharePointSessionFactory<?, ?> sessionFactory,
            final LookupField lookupField, final String sourceSiteId, final String targetSiteId,
            final String targetWebUrl) {
        final String sourceWebId = getWebId(sourceSiteId);
        final String targetWebId = getWebId(targetSiteId);

        if (nonNull(lookupField.webId) && nonNull(sourceWebId) && !lookupField.webId.equals(sourceWebId)
                && !lookupField.webId.equals(targetWebId)) {
            return nonNull(targetSiteId) && targetSiteId.equalsIgnoreCase(sourceSiteId)
                    && listOnTargetSite.computeIfAbsent(KEY_SEPARATOR + lookupField.webId + KEY_SEPARATOR
                            + lookupField.listId, key -> isListOnOtherWeb(sessionFactory, targetSiteId, lookupField
                                    .webId, lookupField.listId));
        }

        // A null target web URL yields an empty prefix, so the key becomes the separator followed
        // by the list id.
        final String targetKey = (nonNull(targetWebUrl) ? targetWebUrl.toLowerCase(Locale.ROOT) : "") + KEY_SEPARATOR
                + lookupField.listId;

        return listOnTargetSite.computeIfAbsent(targetKey, key -> isListOnWeb(sessionFactory, targetWebUrl,
                lookupField.listId));
    }

    /**
     * Builds the other web's site id by replacing the web id part of the target site id, resolves
     * its URL, then probes the list there. A malformed site id, or a web reported as not found,
     * gives false.
     */
    private static boolean isListOnOtherWeb(final SharePointSessionFactory<?, ?> sessionFactory,
            final String targetSiteId, final String webId, final String listId) {
        final String siteId = getSiteIdOfWeb(targetSiteId, webId);

        if (isNull(siteId)) {
            return false;
        }

        final String webUrl = getWebUrl(sessionFactory, siteId, listId);

        return nonNull(webUrl) && isListOnWeb(sessionFactory, webUrl, listId);
    }

    /**
     * Retries only unclear outcomes. A web with a URL is returned, and a null web with an
     * authoritative not-found outcome returns null; anything else is retried with a warning. For
     * example, attempt 1 fails and logs "attempt 1 of 2", then a second failure throws with
     * "attempt 2 of 2".
     */
    private static String getWebUrl(final SharePointSessionFactory<?, ?> sessionFactory, final String siteId,
            final String listId) {
        int attemptNumber = 1;

        while (true) {
            final GateCriteria criteria = createCriteriaV1(String.join("/", "sites", siteId))
                    .setParam("$select", WEB_SELECT_FIELDS);
            final Site web = sessionFactory.getGateFactory().getGraphSiteGate()
                    .get(criteria);

            if (nonNull(web) && notEmpty(web.webUrl)) {
                return web.webUrl;
            } else if (isNull(web) && criteria.getFetchOutcome() == FetchOutcome.AUTHORITATIVE_NOT_FOUND) {
                return null;
            } else if (attemptNumber >= WEB_REQUEST_MAX_ATTEMPT_NUMBER) {
                throw newBuilder()
                        .setMessage(MSG_IT_IS_IMPOSSIBLE_TO_OBTAIN_WEB, siteId, listId, attemptNumber,
                                WEB_REQUEST_MAX_ATTEMPT_NUMBER, criteria.getFetchOutcome())
                        .build();
            } else {
                sessionFactory.warn(String.format(MSG_WEB_IS_NOT_OBTAINED, siteId, listId, attemptNumber,
                        WEB_REQUEST_MAX_ATTEMPT_NUMBER, criteria.getFetchOutcome()));
                sessionFactory.isAborted();
            }

            ++attemptNumber;
        }
    }

    /**
     * A getList call that returns normally counts as present. A not-found service error gives
     * false, and every other runtime error propagates.
     */
    private static boolean isListOnWeb(final SharePointSessionFactory<?, ?> sessionFactory, final String webUrl,
            final String listId) {
        try {
            sessionFactory.getGateFactory().getSharePointApiGate()
                    .getList(webUrl, listId);

            return true;
        } catch (RuntimeException e) {
            if (isSharePointOnlineServiceExceptionNotFoundStatusCode(e)) {
                return false;
            } else {
                throw e;
            }
        }
    }

    /**
     * Trims, lowercases and strips one enclosing pair of braces. Anything that then fails
     * GUID_PATTERN, and the all-zero GUID, yields null.
     */
    static String toGuid(final Object value) {
        if (isNull(value)) {
            return null;
        }

        String guid = value.toString().trim().toLowerCase(Locale.ROOT);

        if (guid.startsWith("{") && guid.endsWith("}")) {
            guid = guid.substring(1, guid.length() - 1);
        }

        return GUID_PATTERN.matcher(guid).matches() && !EMPTY_GUID.equals(guid) ? guid : null;
    }

    /**
     * Returns null unless the id has exactly three parts, and also when the third part is not a
     * valid GUID.
     */
    private static String getWebId(final String externalSiteId) {
        final String[] parts = nonNull(externalSiteId) ?
                // Split with specifying zero limit is documented to hide blank parts at the end.
                externalSiteId.split(SITE_ID_SEPARATOR) : new String[0];

        return parts.length == SITE_ID_PART_COUNT ? toGuid(parts[SITE_ID_WEB_ID_INDEX]) : null;
    }

    /**
     * Returns the site id with its third part replaced by webId, or null when the id does not have
     * three parts. webId is inserted as given, without normalization.
     */
    static String getSiteIdOfWeb(final String externalSiteId, final String webId) {
        final String[] parts = nonNull(externalSiteId) ?
                // Split with specifying zero limit is documented to hide blank parts at the end.
                externalSiteId.split(SITE_ID_SEPARATOR) : new String[0];

        if (parts.length != SITE_ID_PART_COUNT) {
            return null;
        }

        parts[SITE_ID_WEB_ID_INDEX] = webId;

        return String.join(",", parts);
    }

    /**
     * Immutable description of one lookup column; isDependent is true when a primary field id is
     * set.
     */
    static final class LookupField {
        final String internalName;
        final String title;
        final String columnId;
        final String listId;
        final String webId;
        final String primaryFieldId;
        final boolean readOnly;

        LookupField(final String internalName, final String title, final String columnId, final String listId,
                final String webId, final String primaryFieldId, final boolean readOnly) {
            this.internalName = internalName;
            this.title = title;
            this.columnId = columnId;
            this.listId = listId;
            this.webId = webId;
            this.primaryFieldId = primaryFieldId;
            this.readOnly = readOnly;
        }

        boolean isDependent() {
            return nonNull(primaryFieldId);
        }

        /**
         * Prefers the title and falls back to the internal name when the title is empty.
         */
        String getName() {
            return notEmpty(title) ? title : internalName;
        }
    }

}
