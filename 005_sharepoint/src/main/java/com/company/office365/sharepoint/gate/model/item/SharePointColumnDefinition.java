/*
 * Holds a SharePoint column definition in a serializable form and converts between it and the
 * Graph SDK's ColumnDefinition. The ColumnDefinition constructor copies the id, type, name, every
 * flag and the column-kind facets. newColumnDefinition builds a fresh ColumnDefinition from the
 * held values. Flags are stored as primitives, so the SDK's Boolean values pass through
 * CommonUtils.getPrimitiveBoolean on the way in and come back out non-null. The two directions
 * differ: id and type are read but not written back, and the boolean-column facet is written back
 * but is only set through its setter.
 */
package com.company.office365.sharepoint.gate.model.item;

import com.company.office365.outlook.gate.model.item.ODataType;
import com.company.product.util.CommonUtils;
import com.microsoft.graph.models.extensions.BooleanColumn;
import com.microsoft.graph.models.extensions.CalculatedColumn;
import com.microsoft.graph.models.extensions.ChoiceColumn;
import com.microsoft.graph.models.extensions.ColumnDefinition;
import com.microsoft.graph.models.extensions.CurrencyColumn;
import com.microsoft.graph.models.extensions.DateTimeColumn;
import com.microsoft.graph.models.extensions.DefaultColumnValue;
import com.microsoft.graph.models.extensions.GeolocationColumn;
import com.microsoft.graph.models.extensions.LookupColumn;
import com.microsoft.graph.models.extensions.NumberColumn;
import com.microsoft.graph.models.extensions.PersonOrGroupColumn;
import com.microsoft.graph.models.extensions.TextColumn;

public class SharePointColumnDefinition extends ODataType {

    private static final long serialVersionUID = -7048706584338946434L;
    private String displayName;
    private String description;
    private String columnGroup;
    /**
     * The five flags are primitives; their setters accept the SDK's Boolean and convert it.
     */
    private boolean enforceUniqueValues;
    private boolean hidden;
    private boolean indexed;
    private boolean readOnly;
    private boolean required;
    /**
     * Column-kind facets are kept as the SDK objects; both the constructor and newColumnDefinition
     * assign these references directly.
     */
    private CalculatedColumn calculated;
    private ChoiceColumn choice;
    private CurrencyColumn currency;
    private DateTimeColumn dateTime;
    private DefaultColumnValue defaultValue;
    private LookupColumn lookup;
    /**
     * Written to the SDK's msgraphBoolean field by newColumnDefinition; the ColumnDefinition
     * constructor does not read it.
     */
    private BooleanColumn msGraphBoolean;
    private NumberColumn number;
    private PersonOrGroupColumn personOrGroup;
    private TextColumn text;
    private GeolocationColumn geolocation;
    private String name;

    public SharePointColumnDefinition() {
    }

    /**
     * Reads the id and type through getters and everything else through the SDK's public fields.
     */
    public SharePointColumnDefinition(ColumnDefinition columnDefinition) {
        setId(columnDefinition.getId());
        setType(columnDefinition.getType());
        setName(columnDefinition.name);
        setDisplayName(columnDefinition.displayName);
        setDescription(columnDefinition.description);
        setColumnGroup(columnDefinition.columnGroup);
        setEnforceUniqueValues(columnDefinition.enforceUniqueValues);
        setHidden(columnDefinition.hidden);
        setIndexed(columnDefinition.indexed);
        setReadOnly(columnDefinition.readOnly);
        setRequired(columnDefinition.required);
        setCalculated(columnDefinition.calculated);
        setChoice(columnDefinition.choice);
        setCurrency(columnDefinition.currency);
        setDateTime(columnDefinition.dateTime);
        setDefaultValue(columnDefinition.defaultValue);
        setGeolocation(columnDefinition.geolocation);
        setLookup(columnDefinition.lookup);
        setNumber(columnDefinition.number);
        setPersonOrGroup(columnDefinition.personOrGroup);
        setText(columnDefinition.text);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getColumnGroup() {
        return columnGroup;
    }

    public void setColumnGroup(String columnGroup) {
        this.columnGroup = columnGroup;
    }

    public boolean isEnforceUniqueValues() {
        return enforceUniqueValues;
    }

    /**
     * Stores the primitive form that CommonUtils.getPrimitiveBoolean returns for the SDK's
     * Boolean; the other flag setters follow the same pattern.
     */
    public void setEnforceUniqueValues(Boolean enforceUniqueValues) {
        this.enforceUniqueValues = CommonUtils.getPrimitiveBoolean(enforceUniqueValues);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = CommonUtils.getPrimitiveBoolean(hidden);
    }

    public boolean isIndexed() {
        return indexed;
    }

    public void setIndexed(Boolean indexed) {
        this.indexed = CommonUtils.getPrimitiveBoolean(indexed);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = CommonUtils.getPrimitiveBoolean(readOnly);
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = CommonUtils.getPrimitiveBoolean(required);
    }

    public CalculatedColumn getCalculated() {
        return calculated;
    }

    public void setCalculated(CalculatedColumn calculated) {
        this.calculated = calculated;
    }

    public ChoiceColumn getChoice() {
        return choice;
    }

    public void setChoice(ChoiceColumn choice) {
        this.choice = choice;
    }

    public CurrencyColumn getCurrency() {
        return currency;
    }

    public void setCurrency(CurrencyColumn currency) {
        this.currency = currency;
    }

    public DateTimeColumn getDateTime() {
        return dateTime;
    }

    public void setDateTime(DateTimeColumn dateTime) {
        this.dateTime = dateTime;
    }

    public DefaultColumnValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(DefaultColumnValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    public LookupColumn getLookup() {
        return lookup;
    }

    public void setLookup(LookupColumn lookup) {
        this.lookup = lookup;
    }

    public BooleanColumn getMsGraphBoolean() {
        return msGraphBoolean;
    }

    public void setMsGraphBoolean(BooleanColumn msGraphBoolean) {
        this.msGraphBoolean = msGraphBoolean;
    }

    public NumberColumn getNumber() {
        return number;
    }

    public void setNumber(NumberColumn number) {
        this.number = number;
    }

    public PersonOrGroupColumn getPersonOrGroup() {
        return personOrGroup;
    }

    public void setPersonOrGroup(PersonOrGroupColumn personOrGroup) {
        this.personOrGroup = personOrGroup;
    }

    public TextColumn getText() {
        return text;
    }

    public void setText(TextColumn text) {
        this.text = text;
    }

    public GeolocationColumn getGeolocation() {
        return geolocation;
    }

    public void setGeolocation(GeolocationColumn geolocation) {
        this.geolocation = geolocation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Builds a new SDK object from the held state without setting id or type. The flag fields
     * always receive non-null values, because they come from primitives.
     */
    public ColumnDefinition newColumnDefinition() {
        ColumnDefinition columnDefinition = new ColumnDefinition();
        columnDefinition.name = getName();
        columnDefinition.displayName = getDisplayName();
        columnDefinition.calculated = getCalculated();
        columnDefinition.choice = getChoice();
        columnDefinition.columnGroup = getColumnGroup();
        columnDefinition.currency = getCurrency();
        columnDefinition.dateTime = getDateTime();
        columnDefinition.defaultValue = getDefaultValue();
        columnDefinition.description = getDescription();
        columnDefinition.enforceUniqueValues = isEnforceUniqueValues();
        columnDefinition.geolocation = getGeolocation();
        columnDefinition.hidden = isHidden();
        columnDefinition.indexed = isIndexed();
        columnDefinition.lookup = getLookup();
        columnDefinition.msgraphBoolean = getMsGraphBoolean();
        columnDefinition.number = getNumber();
        columnDefinition.personOrGroup = getPersonOrGroup();
        columnDefinition.readOnly = isReadOnly();
        columnDefinition.required = isRequired();
        columnDefinition.text = getText();
        return columnDefinition;
    }

}
