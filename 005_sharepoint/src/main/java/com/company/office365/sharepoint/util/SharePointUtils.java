/*
 * Helpers of the SharePoint module: failure tests over the cause chain (SharePoint REST status
 * codes, Graph error codes, network failures), site URL parts, export path parts, and list item
 * column values.
 */
package com.company.office365.sharepoint.util;

import com.company.core.data.SessionFactory;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.sharepoint.dao.model.SharePointListColumnRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.office365.sharepoint.gate.SharePointApiGate;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.pojo.img.SPImageFieldValue;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThrowableUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.microsoft.graph.models.extensions.ListItem;

import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.springframework.http.HttpStatus;

import lombok.experimental.UtilityClass;

@UtilityClass
public class SharePointUtils {

    /**
     * Rating columns, which SharePoint adds to a list by itself when ratings are switched on.
     */
    public static final Set<String> RATING_COLUMNS = Set.of("AverageRating", "RatingCount", "RatedBy", "Ratings",
            "LikesCount", "LikedBy");

    /**
     * Columns that a document library maintains itself; they are not recovered.
     */
    private static final Set<String> DOCUMENT_LIBRARY_SYSTEM_FIELDS = Set.of("ContentType", "FileLeafRef",
            "Modified", "Created", "Author", "Editor", "_CheckinComment", "LinkFilenameNoMenu", "LinkFilename",
            "DocIcon", "FileSizeDisplay", "ItemChildCount", "FolderChildCount", "_ComplianceFlags", "_ComplianceTag",
            "_ComplianceTagWrittenTime", "_ComplianceTagUserId", "_IsRecord", "AppAuthor", "AppEditor", "Edit",
            "_UIVersionString", "ParentVersionString", "ParentLeafName", "_DisplayName", "ID", "CheckoutUser");

    private static final String PATH_SEPARATOR = "/";
    private static final String FIELD_ATTACHMENTS = "Attachments";
    private static final Gson GSON = new Gson();

    // ------------------------------------------------------------------ failures

    public static <T> T execSharePointOnlineServiceExceptionSupplier(Supplier<T> supplier)
            throws SharePointOnlineServiceException {
        try {
            return supplier.get();
        } catch (RuntimeException e) {
            SharePointOnlineServiceException exception = getSharePointOnlineServiceException(e);
            if (Objects.nonNull(exception)) {
                throw exception;
            }
            throw e;
        }
    }

    /**
     * The first SharePointOnlineServiceException in the cause chain, or null.
     */
    public static SharePointOnlineServiceException getSharePointOnlineServiceException(Throwable throwable) {
        return ThrowableUtils.getTypifiedThrowable(throwable, SharePointOnlineServiceException.class);
    }

    private static boolean hasStatusCode(Throwable throwable, HttpStatus status) {
        SharePointOnlineServiceException exception = getSharePointOnlineServiceException(throwable);
        return Objects.nonNull(exception) && exception.getStatusCode() == status.value();
    }

    public static boolean isSharePointOnlineServiceExceptionBadRequestError(Throwable throwable) {
        return hasStatusCode(throwable, HttpStatus.BAD_REQUEST);
    }

    public static boolean isSharePointOnlineServiceExceptionUnauthorized(Throwable throwable) {
        return hasStatusCode(throwable, HttpStatus.UNAUTHORIZED);
    }

    public static boolean isSharePointOnlineServiceExceptionForbidden(Throwable throwable) {
        return hasStatusCode(throwable, HttpStatus.FORBIDDEN);
    }

    public static boolean isSharePointOnlineServiceExceptionNotFoundStatusCode(Throwable throwable) {
        return hasStatusCode(throwable, HttpStatus.NOT_FOUND);
    }

    public static boolean isSharePointOnlineServiceExceptionConflictStatusCode(Throwable throwable) {
        return hasStatusCode(throwable, HttpStatus.CONFLICT);
    }

    public static boolean isSharePointOnlineServiceExceptionInternalErrorStatusCode(Throwable throwable) {
        return hasStatusCode(throwable, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Whether a SharePointOnlineServiceException of the chain carries the message text.
     */
    public static boolean isSharePointOnlineServiceExceptionMessage(Throwable throwable, String message) {
        return StringUtils.notEmpty(message) && ThrowableUtils.getTypifiedThrowableList(throwable, SharePointOnlineServiceException.class)
                .stream()
                .anyMatch(e -> Objects.nonNull(e.getMessage()) && e.getMessage().contains(message));
    }

    public static boolean isSharePointApiSecurityValidationForThisPageHasTimedOutError(Throwable throwable) {
        return anyMessageContains(throwable, "The security validation for this page has timed out");
    }

    public static boolean isSharePointApiConnectionTimedOutError(Throwable throwable) {
        return anyMessageContains(throwable, "Connection timed out");
    }

    public static boolean isColumnDoesNotExistException(Throwable throwable) {
        return anyMessage(throwable, message -> message.contains("Column '") && message.contains("' does not exist"));
    }

    public static boolean sslExceptionConnectionResetErrorHasOccurred(Throwable throwable) {
        return chain(throwable).anyMatch(t -> (t instanceof SSLException || t instanceof SocketException)
                && Objects.nonNull(t.getMessage()) && t.getMessage().contains("Connection reset"));
    }

    public static boolean unknownHostExceptionHasOccurred(Throwable throwable) {
        return Objects.nonNull(ThrowableUtils.getTypifiedThrowable(throwable, UnknownHostException.class));
    }

    public static boolean isNoRouteToHostException(Throwable throwable) {
        return Objects.nonNull(ThrowableUtils.getTypifiedThrowable(throwable, NoRouteToHostException.class));
    }

    public static boolean isSocketTimeoutException(Throwable throwable) {
        return Objects.nonNull(ThrowableUtils.getTypifiedThrowable(throwable, SocketTimeoutException.class));
    }

    /**
     * A Graph itemNotFound answer, or a missing item reported as ITEM_NOT_FOUND.
     */
    public static boolean itemNotFoundErrorHasOccurred(Throwable throwable) {
        return hasExceptionCode(throwable, ExceptionCode.ITEM_NOT_FOUND) || anyMessageContains(throwable, "itemNotFound");
    }

    public static boolean invalidRequestErrorHasOccurred(Throwable throwable) {
        return anyMessageContains(throwable, "invalidRequest");
    }

    public static boolean graphFatalServiceExceptionGeneralExceptionErrorHasOccurred(Throwable throwable) {
        return hasExceptionCode(throwable, ExceptionCode.GENERAL_EXCEPTION) || anyMessageContains(throwable, "generalException");
    }

    public static void logIgnorableError(Logger logger, Throwable throwable) {
        logger.info("Ignorable error: {}", ThrowableUtils.getReason(throwable).getMessage());
    }

    /**
     * The message of a SharePoint REST error body ({"error":{"message":{"value":..}}}), or null.
     */
    public static String getErrorMessage(String body) {
        Map<?, ?> root = JsonUtils.readJsonMap(body);
        if (Objects.isNull(root)) {
            return null;
        }
        Object error = root.containsKey("error") ? root.get("error") : root.get("odata.error");
        if (!(error instanceof Map<?, ?> errorMap)) {
            return null;
        }
        Object message = errorMap.get("message");
        if (message instanceof Map<?, ?> messageMap) {
            Object value = messageMap.get("value");
            return Objects.nonNull(value) ? value.toString() : null;
        }
        return Objects.nonNull(message) ? message.toString() : null;
    }

    private static Stream<Throwable> chain(Throwable throwable) {
        return Stream.iterate(throwable, Objects::nonNull, Throwable::getCause);
    }

    private static boolean anyMessage(Throwable throwable, Predicate<String> test) {
        return chain(throwable).map(Throwable::getMessage).filter(Objects::nonNull).anyMatch(test);
    }

    private static boolean anyMessageContains(Throwable throwable, String text) {
        return anyMessage(throwable, message -> message.contains(text));
    }

    private static boolean hasExceptionCode(Throwable throwable, ExceptionCode code) {
        return ThrowableUtils.getTypifiedThrowableList(throwable, CommonException.class)
                .stream()
                .anyMatch(e -> Objects.equals(e.getCode(), code));
    }

    // ------------------------------------------------------------------ sites and lists

    public static SharePointApiGate getSharePointApiGate(SessionFactory<?, ?> sessionFactory) {
        return ((SharePointGateFactory) sessionFactory.getGateFactory()).getSharePointApiGate();
    }

    /**
     * The scheme and authority of a URL, for example https://contoso.sharepoint.com.
     */
    public static String getProtocolAndAuthorityFromUrl(String url) {
        URI uri = URI.create(encodeUrl(url));
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }

    /**
     * The root of the tenant's SharePoint host of a site, for example https://contoso.sharepoint.com.
     */
    public static String getBaseSiteUrl(String siteWebUrl) {
        return getProtocolAndAuthorityFromUrl(siteWebUrl);
    }

    /**
     * The host of a site, for example contoso.sharepoint.com.
     */
    public static String extractDomainFromSharePointSiteWebUrl(String siteWebUrl) {
        return URI.create(encodeUrl(siteWebUrl)).getHost();
    }

    public static String encodeUrl(String url) {
        return SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(url, false);
    }

    public static boolean isServiceList(SharePointPropertyHolder sharePointPropertyHolder, String listName, String listDisplayName) {
        return Arrays.asList(sharePointPropertyHolder.getServiceListNames()).contains(listName)
                || Arrays.asList(sharePointPropertyHolder.getServiceListDisplayNames()).contains(listDisplayName);
    }

    /**
     * The REST address of a list under the site's _api/Web: by id when known, else by title.
     */
    public static String getListIdentity(String listDisplayName, String listId) {
        return StringUtils.notEmpty(listId)
                ? "Lists(guid'" + listId + "')"
                : "Lists/GetByTitle('" + listDisplayName.replace("'", "''") + "')";
    }

    public static boolean isSystemField(String name, String displayName) {
        return DOCUMENT_LIBRARY_SYSTEM_FIELDS.contains(name) || DOCUMENT_LIBRARY_SYSTEM_FIELDS.contains(displayName);
    }

    /**
     * Whether the two columns are of the same kind (text, choice, lookup, ...).
     */
    public static boolean sharePointColumnDefinitionTypeEquals(SharePointColumnDefinition columnDefinition1,
                                                               SharePointColumnDefinition columnDefinition2) {
        return Objects.equals(getColumnKind(columnDefinition1), getColumnKind(columnDefinition2));
    }

    private static String getColumnKind(SharePointColumnDefinition columnDefinition) {
        Map<String, Object> facets = new LinkedHashMap<>();
        facets.put("calculated", columnDefinition.getCalculated());
        facets.put("choice", columnDefinition.getChoice());
        facets.put("currency", columnDefinition.getCurrency());
        facets.put("dateTime", columnDefinition.getDateTime());
        facets.put("geolocation", columnDefinition.getGeolocation());
        facets.put("lookup", columnDefinition.getLookup());
        facets.put("boolean", columnDefinition.getMsGraphBoolean());
        facets.put("number", columnDefinition.getNumber());
        facets.put("personOrGroup", columnDefinition.getPersonOrGroup());
        facets.put("text", columnDefinition.getText());
        return facets.entrySet().stream()
                .filter(entry -> Objects.nonNull(entry.getValue()))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    public static List<String> getSharePointColumnDefinitionNames(List<SharePointColumnDefinition> columnDefinitions) {
        return Objects.isNull(columnDefinitions) ? List.of() : columnDefinitions.stream()
                .map(SharePointColumnDefinition::getName)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public static Set<String> getSharePointListColumnRowNames(List<SharePointListColumnRow> listColumnRows) {
        return listColumnRows.stream()
                .map(SharePointListColumnRow::getName)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * The $expand value that reads the named columns of list items; empty without names.
     */
    public static String getFieldsSelectSection(Collection<String> columnNames) {
        if (Objects.isNull(columnNames) || columnNames.isEmpty()) {
            return "";
        }
        return "fields($select=" + String.join(",", columnNames) + ")";
    }

    // ------------------------------------------------------------------ list items

    /**
     * Reads one list item with all its column values through Graph.
     */
    public static ListItem getListItem(String siteId, String listId, String listItemId) {
        return getListItem(siteId, listId, listItemId, null);
    }

    /**
     * Reads one list item through Graph with the values of the named columns, or of all columns
     * when no names are given.
     */
    public static ListItem getListItem(String siteId, String listId, String listItemId, Collection<String> columnNames) {
        String expand = Objects.isNull(columnNames) || columnNames.isEmpty() ? "fields" : getFieldsSelectSection(columnNames);
        SessionFactory<?, ?> sessionFactory = SessionUtil.getSession();
        return ((SharePointGateFactory) sessionFactory.getGateFactory()).getGraphListItemGate().obtain(
                Office365Util.createCriteriaV1(String.join(PATH_SEPARATOR, "sites", siteId, "lists", listId, "items", listItemId))
                        .setParam("$expand", expand));
    }

    /**
     * The column values of the item by column name: the class name of each value's JSON element
     * and its JSON text. Empty for no item.
     */
    public static Map<String, SharePointListItemFieldDescriptor> getListItemFields(ListItem listItem) {
        Map<String, SharePointListItemFieldDescriptor> fields = new LinkedHashMap<>();
        if (Objects.isNull(listItem) || Objects.isNull(listItem.getFields())) {
            return fields;
        }
        listItem.getFields().forEach((name, value) -> {
            JsonElement element = GSON.toJsonTree(value);
            fields.put(name, new SharePointListItemFieldDescriptor(name, element.getClass().getName(), element.toString()));
        });
        return fields;
    }

    /**
     * The column values of the item whose names are fields of the list; with writableOnly, fields
     * SharePoint keeps read-only are left out.
     */
    public static Map<String, SharePointListItemFieldDescriptor> getListItemFields(ListItem listItem, Collection<SPListField> fields,
                                                                                boolean writableOnly) {
        Set<String> fieldNames = fields.stream()
                .filter(field -> !writableOnly || !field.isReadOnlyField())
                .map(SPListField::getInternalName)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        Map<String, SharePointListItemFieldDescriptor> listItemFields = getListItemFields(listItem);
        listItemFields.keySet().retainAll(fieldNames);
        return listItemFields;
    }

    public static boolean isAttachments(ListItem listItem) {
        return Objects.nonNull(listItem.getFields()) && Boolean.TRUE.equals(listItem.getFields().get(FIELD_ATTACHMENTS));
    }

    /**
     * The plain value of a saved column value: the text of a JSON string, the JSON text of
     * anything else, null for JSON null.
     */
    public static String parseFieldValue(String value) {
        if (Objects.isNull(value)) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(value);
            if (element.isJsonNull()) {
                return null;
            }
            return element.isJsonPrimitive() ? element.getAsString() : value;
        } catch (JsonSyntaxException e) {
            CommonException.ignore(e);
            return value;
        }
    }

    /**
     * Whether the saved column value is the value of an image column (a JSON object with a file
     * name, possibly held in a JSON string).
     */
    public static boolean isImageFieldValue(String value) {
        SPImageFieldValue imageFieldValue = JsonMapper.toSPImageFieldValue(parseFieldValue(value));
        return Objects.nonNull(imageFieldValue) && Objects.nonNull(imageFieldValue.getFileName());
    }

    /**
     * The row a Stream repository names an image blob after: the list row with an external id
     * made of the list's external id, the item's id and the column name.
     */
    public static SharePointListRow getImageStub(SessionFactory<?, ?> sessionFactory, SharePointListRow listRow,
                                                 String listItemEid, String fieldName) {
        SharePointListRow stub = new SharePointListRow();
        stub.setId(listRow.getId());
        stub.setExternalId(String.join(PATH_SEPARATOR, listRow.getExternalId(), listItemEid, fieldName));
        stub.setExternalSiteId(listRow.getExternalSiteId());
        stub.setPointId(listRow.getPointId());
        return stub;
    }

    // ------------------------------------------------------------------ export paths

    /**
     * The last item of a "/"-separated path of vids (table:id).
     */
    public static String getLeafPathItem(String path) {
        return path.substring(path.lastIndexOf(PATH_SEPARATOR) + 1);
    }

    /**
     * The row id of the last item of a path; a bare id is returned as it is.
     */
    public static String getLeafPathItemId(String path) {
        return RowUtils.getVidId(getLeafPathItem(path));
    }

    /**
     * The path without its last item; empty for a path of one item.
     */
    public static String removeLeafPathItem(String path) {
        int index = path.lastIndexOf(PATH_SEPARATOR);
        return index < 0 ? "" : path.substring(0, index);
    }

    /**
     * The path up to the site the path leads through, or null when it names no site.
     */
    public static String getSiteId(String path) {
        List<String> items = Arrays.asList(path.split(PATH_SEPARATOR));
        for (int index = items.size() - 1; index >= 0; index--) {
            if (Objects.equals(RowUtils.getVidPrefix(items.get(index)), SharePointSiteRow.TABLE_NAME)) {
                return String.join(PATH_SEPARATOR, items.subList(0, index + 1));
            }
        }
        return null;
    }

    /**
     * The drive row id of the document library the path leads through, or null.
     */
    public static String getDocumentLibraryId(String path) {
        return Arrays.stream(path.split(PATH_SEPARATOR))
                .filter(item -> Objects.equals(RowUtils.getVidPrefix(item), DriveRow.TABLE_NAME))
                .map(RowUtils::getVidId)
                .findFirst()
                .orElse(null);
    }

    /**
     * Whether the path ends at a file or folder of a document library rather than at the library.
     */
    public static boolean isDocumentLibraryItemId(String path) {
        return Objects.equals(RowUtils.getVidPrefix(getLeafPathItem(path)), DriveItemRow.TABLE_NAME);
    }

    public static DriveRow getDriveRow(DriveDao driveDao, String driveId) {
        DriveRow driveRow = new DriveRow();
        driveRow.setId(driveId);
        return driveDao.get(driveRow);
    }
}
