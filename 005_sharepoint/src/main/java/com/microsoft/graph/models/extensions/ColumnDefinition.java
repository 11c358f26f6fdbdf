/*
 * A Graph column definition of a list; the facet that is set tells the column's kind.
 */
package com.microsoft.graph.models.extensions;

import com.company.office365.outlook.gate.model.item.ODataType;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ColumnDefinition extends ODataType {

    private static final long serialVersionUID = -2216358125840017339L;

    public String name;
    public String displayName;
    public String description;
    public String columnGroup;
    /**
     * Boxed Booleans stay null when the JSON leaves the property out, so callers must tell null
     * apart from false.
     */
    public Boolean enforceUniqueValues;
    public Boolean hidden;
    public Boolean indexed;
    public Boolean readOnly;
    public Boolean required;
    /**
     * The calculated, choice and boolean facets keep their JSON properties in ColumnFacet's map,
     * as they came.
     */
    public CalculatedColumn calculated;
    public ChoiceColumn choice;
    public CurrencyColumn currency;
    public DateTimeColumn dateTime;
    public DefaultColumnValue defaultValue;
    public GeolocationColumn geolocation;
    public LookupColumn lookup;
    /**
     * The JSON key is boolean, a Java keyword, so the annotation maps it onto this differently
     * named field.
     */
    @JsonProperty("boolean")
    public BooleanColumn msgraphBoolean;
    public NumberColumn number;
    public PersonOrGroupColumn personOrGroup;
    public TextColumn text;
}
