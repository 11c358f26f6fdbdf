/*
 * The Fields answer of a list: {"d":{"results":[field, ...]}}.
 */
package com.company.office365.sharepoint.pojo.list.field;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Maps a list's fields answer, with the fields under d.results; unknown properties at either level
 * are skipped.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SPListFieldListContainer implements Serializable {

    private static final long serialVersionUID = 1893105238711402626L;

    @JsonProperty("d")
    private Data data;

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data implements Serializable {

        private static final long serialVersionUID = -5213508791426094651L;

        /**
         * Each field keeps all its properties, since SPListField stores every one it reads; null
         * when results is missing.
         */
        private List<SPListField> results;
    }
}
