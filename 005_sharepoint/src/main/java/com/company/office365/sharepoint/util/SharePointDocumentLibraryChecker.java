/*
 * Remembers the lists Graph refused to expand driveItem for, which are no document libraries, so
 * their items are later read without driveItem at once.
 */
package com.company.office365.sharepoint.util;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

@UtilityClass
public class SharePointDocumentLibraryChecker {

    private static final Set<String> NOT_DOCUMENT_LIBRARY_LIST_IDS = ConcurrentHashMap.newKeySet();

    public static boolean isKnownAsNotDocumentLibraryList(String listId) {
        return Objects.nonNull(listId) && NOT_DOCUMENT_LIBRARY_LIST_IDS.contains(listId);
    }

    /**
     * Whether the failure is Graph's refusal to give the drive item of an item of a list that is no
     * document library; the list is then remembered as such.
     */
    public static boolean isNotDocumentLibraryListThrowable(Throwable throwable, String listId) {
        boolean notDocumentLibrary = Stream.iterate(throwable, Objects::nonNull, Throwable::getCause)
                .map(Throwable::getMessage)
                .filter(Objects::nonNull)
                .map(String::toLowerCase)
                .anyMatch(message -> message.contains("driveitem") && message.contains("invalidrequest"));
        if (notDocumentLibrary && Objects.nonNull(listId)) {
            NOT_DOCUMENT_LIBRARY_LIST_IDS.add(listId);
        }
        return notDocumentLibrary;
    }
}
