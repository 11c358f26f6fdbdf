/*
 * Maps SharePoint REST answers (verbose OData: the entity under "d", collections under
 * "d.results") and saved column values to the SharePoint pojos, and pojos to request bodies.
 * Property names are matched ignoring case. A value that cannot be mapped gives null.
 */
package com.company.office365.sharepoint.util;

import com.company.office365.sharepoint.pojo.error.SPErrorMessage;
import com.company.office365.sharepoint.pojo.fs.SPFSItem;
import com.company.office365.sharepoint.pojo.fs.SPFSItemList;
import com.company.office365.sharepoint.pojo.img.SPImageFieldValue;
import com.company.office365.sharepoint.pojo.list.SPList;
import com.company.office365.sharepoint.pojo.list.item.SPListItem;
import com.company.office365.sharepoint.pojo.location.SPLocationValue;
import com.company.office365.sharepoint.pojo.lookup.SPFieldLookup;
import com.company.office365.sharepoint.pojo.taxonomy.SPTaxonomyFieldValue;
import com.company.office365.sharepoint.pojo.user.SPUser;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Objects;

import lombok.experimental.UtilityClass;

/**
 * Reads JSON text into the SharePoint pojos in three steps: readNode parses it, unwrapping a
 * string that holds JSON; entity, results, object or array pick the part to map; and convert maps
 * that part to the type. Each step yields null for empty, malformed, missing or mismatched input,
 * so readers get null rather than an exception, and only toString throws.
 */
@UtilityClass
public class JsonMapper {

    /**
     * Case-insensitive matching lets Title and title fill the same declared property; unknown
     * properties are skipped rather than failing the conversion.
     */
    private static final ObjectMapper MAPPER = com.fasterxml.jackson.databind.json.JsonMapper.builder()
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    /**
     * A null object gives the text null; a write failure is rethrown as CommonException.
     */
    public static String toString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw CommonException.build(e);
        }
    }

    public static SPErrorMessage toSPErrorMessage(String json) {
        JsonNode root = readNode(json);
        if (Objects.isNull(root)) {
            return null;
        }
        // Takes the verbose error under error, else the one under odata.error; with neither, get
        // returns null and so does convert.
        JsonNode error = root.has("error") ? root.get("error") : root.get("odata.error");
        return convert(error, SPErrorMessage.class);
    }

    public static SPFSItem toSPFSItem(String json) {
        return convert(entity(json), SPFSItem.class);
    }

    public static SPFSItemList toSPFSItemList(String json) {
        return convert(entity(json), SPFSItemList.class);
    }

    public static SPImageFieldValue toSPImageFieldValue(String json) {
        // Image values are mapped from the root object itself, not from d; an array or text root
        // gives null.
        return convert(object(readNode(json)), SPImageFieldValue.class);
    }

    public static SPList toSPList(String json) {
        return convert(entity(json), SPList.class);
    }

    public static SPListItem toSPListItem(String json) {
        return convert(entity(json), SPListItem.class);
    }

    public static SPLocationValue toSPLocationValue(String json) {
        return convert(object(readNode(json)), SPLocationValue.class);
    }

    public static SPFieldLookup toSPLookup(String json) {
        return convert(object(readNode(json)), SPFieldLookup.class);
    }

    public static SPFieldLookup[] toSPLookupArray(String json) {
        // Only a root array maps; a single object gives null here and is read by toSPLookup
        // instead.
        return convert(array(readNode(json)), SPFieldLookup[].class);
    }

    public static SPUser toSPSiteUser(String json) {
        return convert(entity(json), SPUser.class);
    }

    public static List<SPUser> toSPUserList(String json) {
        // The users come from d.results, value or the root; a collection that is not an array
        // gives null.
        return convert(array(results(json)), new TypeReference<List<SPUser>>() {
        });
    }

    public static SPTaxonomyFieldValue toSPTaxonomyFieldValue(String json) {
        return convert(object(readNode(json)), SPTaxonomyFieldValue.class);
    }

    public static List<SPTaxonomyFieldValue> toSPTaxonomyFieldValueList(String json) {
        return convert(array(readNode(json)), new TypeReference<List<SPTaxonomyFieldValue>>() {
        });
    }

    public static List<String> toStringList(String json) {
        return convert(array(readNode(json)), new TypeReference<List<String>>() {
        });
    }

    /**
     * The JSON value of the text; a JSON string that itself holds JSON (as Graph gives image
     * columns) is read once more. Null for empty or malformed text.
     */
    private static JsonNode readNode(String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            JsonNode node = MAPPER.readTree(json);
            // A textual root is parsed again only if its trimmed text starts with { or [, e.g. the
            // string "[1,2]" becomes an array of two numbers, while "abc" stays a text node.
            if (Objects.nonNull(node) && node.isTextual()) {
                String text = node.asText().trim();
                if (text.startsWith("{") || text.startsWith("[")) {
                    // A failure of this second parse also ends in the catch and gives null.
                    node = MAPPER.readTree(text);
                }
            }
            return node;
        } catch (JsonProcessingException e) {
            CommonException.ignore(e);
            return null;
        }
    }

    /**
     * The entity of a verbose answer: the value under "d", or the root itself.
     */
    private static JsonNode entity(String json) {
        JsonNode root = readNode(json);
        // Without a d property the root itself is the entity, so both plain and verbose answers
        // map.
        return Objects.nonNull(root) && root.has("d") ? root.get("d") : root;
    }

    /**
     * The collection of a verbose answer: "d.results", "value", or the root array.
     */
    private static JsonNode results(String json) {
        JsonNode entity = entity(json);
        if (Objects.isNull(entity)) {
            return null;
        }
        // d.results is tried before value, and a root array falls through unchanged.
        if (entity.has("results")) {
            return entity.get("results");
        }
        return entity.has("value") ? entity.get("value") : entity;
    }

    private static JsonNode object(JsonNode node) {
        return Objects.nonNull(node) && node.isObject() ? node : null;
    }

    private static JsonNode array(JsonNode node) {
        return Objects.nonNull(node) && node.isArray() ? node : null;
    }

    private static <T> T convert(JsonNode node, Class<T> clazz) {
        return convert(node, MAPPER.getTypeFactory().constructType(clazz));
    }

    private static <T> T convert(JsonNode node, TypeReference<T> type) {
        return convert(node, MAPPER.getTypeFactory().constructType(type));
    }

    private static <T> T convert(JsonNode node, JavaType type) {
        // JSON null and missing nodes give null without calling the mapper.
        if (Objects.isNull(node) || node.isNull() || node.isMissingNode()) {
            return null;
        }
        try {
            // convertValue reports a mapping failure as IllegalArgumentException, which is passed
            // to CommonException.ignore and turned into null, e.g. a string where SPFSItemList
            // expects its results list.
            return MAPPER.convertValue(node, type);
        } catch (IllegalArgumentException e) {
            CommonException.ignore(e);
            return null;
        }
    }
}
