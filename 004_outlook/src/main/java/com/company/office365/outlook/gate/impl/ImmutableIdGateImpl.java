/*
 * Posts the ids to {basePath}/translateExchangeIds with the source and target id types and maps
 * every answered sourceId to its targetId; ids Graph could not translate are left out.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.BodyFormat;
import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.ImmutableIdGate;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.util.Office365Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Typed on ConvertIdResult so that the inherited create can read the translateExchangeIds answer
 * as a list of them.
 */
public class ImmutableIdGateImpl extends AbstractOffice365Gate<ImmutableIdGateImpl.ConvertIdResult> implements ImmutableIdGate {

    public ImmutableIdGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    @Override
    public Map<String, String> getRestIds(String basePath, List<String> immutableIds) {
        // The two public methods differ only in the pair of id types they pass to translate.
        return translate(basePath, immutableIds, "restImmutableEntryId", "restId");
    }

    @Override
    public Map<String, String> getEwsIds(String basePath, List<String> restIds) {
        return translate(basePath, restIds, "restId", "ewsId");
    }

    private Map<String, String> translate(String basePath, List<String> ids, String sourceIdType, String targetIdType) {
        // All ids go out in one POST with no split and no empty check, so an empty list still
        // makes a call.
        ResponseBody<List<ConvertIdResult>> body = create(
                Office365Util.createCriteriaV1(String.join("/", basePath, "translateExchangeIds"))
                        .setBody(Map.of("inputIds", ids, "sourceIdType", sourceIdType, "targetIdType", targetIdType),
                                BodyFormat.OBJECT),
                getListTypeReference());
        Map<String, String> result = new HashMap<>();
        // A null body or value list yields an empty map rather than an error.
        if (Objects.nonNull(body) && Objects.nonNull(body.getValues())) {
            // Results without a targetId are skipped, so callers must treat a missing key as an
            // untranslated id. If a sourceId is answered twice, the later answer is kept.
            body.getValues().stream()
                    .filter(n -> Objects.nonNull(n.getTargetId()))
                    .forEach(n -> result.put(n.getSourceId(), n.getTargetId()));
        }
        return result;
    }

    /**
     * One translated id of a translateExchangeIds answer.
     */
    @Getter
    @Setter
    public static class ConvertIdResult extends BaseResponse {
        /**
         * The map key in translate. targetId may be null, and translate drops such results.
         */
        private String sourceId;
        private String targetId;
    }
}
