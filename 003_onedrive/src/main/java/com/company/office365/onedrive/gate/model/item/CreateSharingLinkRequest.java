/*
 * JSON body that asks for a sharing link with a given type and scope. Each enum constant is
 * written as the lowercase name set by its JsonProperty annotation.
 */
package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of POST items/{id}/createLink.
 */
@Getter
@Setter
public class CreateSharingLinkRequest implements Serializable {

    private static final long serialVersionUID = 1418934025374981610L;

    private Type type;
    private Scope scope;

    /**
     * For example, Type.EDIT serializes as "edit" and Scope.ORGANIZATION as "organization".
     */
    public enum Type {
        @JsonProperty("view")
        VIEW,
        @JsonProperty("edit")
        EDIT
    }

    public enum Scope {
        @JsonProperty("anonymous")
        ANONYMOUS,
        @JsonProperty("organization")
        ORGANIZATION
    }
}
