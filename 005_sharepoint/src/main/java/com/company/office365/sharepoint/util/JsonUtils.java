/*
 * JSON helpers of the SharePoint module: Graph model objects to and from the JSON text kept in
 * rows, raw maps of REST answers, and arrays of saved column values.
 */
package com.company.office365.sharepoint.util;

import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Objects;

import lombok.experimental.UtilityClass;

@UtilityClass
public class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The JSON text of the object; null for null.
     */
    public static String toJson(Object object) {
        if (Objects.isNull(object)) {
            return null;
        }
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw CommonException.build(e);
        }
    }

    /**
     * The object read from the JSON text; null for empty text, an exception for text that does
     * not parse.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw CommonException.build(e);
        }
    }

    /**
     * Like fromJson, but text that does not parse gives null.
     */
    public static <T> T fromJsonIgnoringErrors(String json, Class<T> clazz) {
        try {
            return fromJson(json, clazz);
        } catch (CommonException e) {
            CommonException.ignore(e);
            return null;
        }
    }

    /**
     * The JSON object of the text as a map; null for empty text or text that is no JSON object.
     */
    public static Map<?, ?> readJsonMap(String json) {
        return fromJsonIgnoringErrors(json, Map.class);
    }

    /**
     * The JSON array of the text; null for empty text or another JSON value. Malformed text
     * throws JsonSyntaxException.
     */
    public static JsonArray convertStringToJsonArray(String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        JsonElement element = JsonParser.parseString(json);
        return element.isJsonArray() ? element.getAsJsonArray() : null;
    }
}
