/*
 * The lookup facet of a Graph column: the list it looks up and the column shown from it.
 */
package com.microsoft.graph.models.extensions;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class LookupColumn extends ColumnFacet {

    private static final long serialVersionUID = -5318852016743180946L;

    public String listId;
    public String primaryLookupColumnId;
}
