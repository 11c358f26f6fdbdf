/*
 * Shared base for parsers of SharePoint REST data. It supplies the failure helpers, a map lookup
 * that ignores key case, and shortcuts that read a JSON string and unwrap its "d" object and
 * "results" list.
 */
package com.company.office365.sharepoint.util;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SharePointApiDataParser {

    private static final String MSG_DATA_IS_INCORRECT = "Data \"%s\" is incorrect!";

    /**
     * Declared void although it always throws, so callers must still initialise locals and write
     * follow-on code that the compiler cannot see is unreachable.
     */
    protected static void throwIncorrectDataException(String incorrectData) {
        throw new RuntimeException(
                String.format(
                        MSG_DATA_IS_INCORRECT,
                        incorrectData
                )
        );
    }

    protected static void throwIncorrectDataException(String incorrectData, Throwable throwable) {
        throw new RuntimeException(
                String.format(
                        MSG_DATA_IS_INCORRECT,
                        incorrectData
                ),
                throwable
        );
    }

    // Key lookup is case-insensitive and only matches String keys.
    protected static Map.Entry<?, ?> getMapEntry(Map<?, ?> map, String key) {
        if (Objects.isNull(map)) {
            return null;
        }

        // When keys differ only in case, the first one in the map's iteration order wins; a null
        // key never matches.
        return map.entrySet()
                .stream()
                .filter(e -> {
                    Object thisKey = e.getKey();

                    return thisKey instanceof String && ((String) thisKey).equalsIgnoreCase(key);
                })
                .findFirst()
                .orElse(null);
    }

    protected static Object getMapValue(Map<?, ?> map, String key) {
        Map.Entry<?, ?> mapEntry = getMapEntry(map, key);

        // Returns null both for a missing key and for a key mapped to null, so callers cannot tell
        // these two cases apart.
        return Objects.nonNull(mapEntry) ? mapEntry.getValue() : null;
    }

    public static Map<?, ?> getDMap(String info) {
        Map<?, ?> dMap = null;

        Map<?, ?> rootMap = JsonUtils.readJsonMap(info);

        if (Objects.nonNull(rootMap)) {
            // Unlike getMapValue, this lookup matches case exactly, and a non-map "d" value throws
            // ClassCastException; a null root or an absent "d" yields null.
            dMap = (Map<?, ?>) rootMap.get("d");
        }

        return dMap;
    }

    public static List<?> getResultsList(String info) {
        List<?> resultsList = null;

        Map<?, ?> dMap = getDMap(info);

        if (Objects.nonNull(dMap)) {
            // Null when there is no "d" map or no "results" key; a non-list value throws
            // ClassCastException.
            resultsList = (List<?>) dMap.get("results");
        }

        return resultsList;
    }

    public static Object getDeferredValue(Map<String, ?> map) {
        return getMapValue(map, "__deferred");
    }

    public static Object getUriValue(Map<String, ?> map) {
        return getMapValue(map, "uri");
    }

}
