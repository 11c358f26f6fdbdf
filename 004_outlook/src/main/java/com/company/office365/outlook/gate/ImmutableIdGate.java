/*
 * Translates item ids of a mailbox between Graph id formats (Graph translateExchangeIds).
 * basePath is the mailbox path, "users/{id}"; each result maps an input id to its translation.
 */
package com.company.office365.outlook.gate;

import java.util.List;
import java.util.Map;

public interface ImmutableIdGate {

    /**
     * Immutable ids to REST ids.
     */
    Map<String, String> getRestIds(String basePath, List<String> immutableIds);

    /**
     * REST ids to EWS ids.
     */
    Map<String, String> getEwsIds(String basePath, List<String> restIds);
}
