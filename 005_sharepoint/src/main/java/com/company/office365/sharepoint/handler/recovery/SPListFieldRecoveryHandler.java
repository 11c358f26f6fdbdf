/*
 * Recovers the fields (columns) of a saved list onto its target list: each saved field the target
 * list lacks is created from the saved description. A lookup field whose source list is recovered
 * in the same run (a list node of the site node's patch data) is created against the recovered
 * list; one whose source list is not on the target site is skipped (its values are then not
 * written either). Afterwards the target list's fields are read again.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.data.patcher.PatchNode;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.company.office365.sharepoint.pojo.list.SPList;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldListContainer;
import com.company.office365.sharepoint.util.JsonMapper;
import com.company.office365.sharepoint.util.JsonUtils;
import com.company.office365.sharepoint.util.SPFieldUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Works in a fixed order. init binds the source list row, the target list and the site's patch
 * node, and it clears the three cached values. setPointRow names the savepoint that saved fields
 * and columns are read from. recoverSharePointItem then compares the saved fields with the live
 * target fields and creates the missing ones through the SharePoint API gate. Lookups are resolved
 * through the site node's patch data, where RecoveryHandler stores each recovered list under its
 * source id with its target id as the patched eid. getSpListFields and getSkippedLookupFieldNames
 * stay empty until recoverSharePointItem has run after the latest init.
 */
@Component
@Scope("prototype")
public class SPListFieldRecoveryHandler extends AbstractSharePointRecoveryHandler {

    /**
     * The properties of a saved field a new field is created with.
     */
    private static final List<String> CREATION_PROPERTIES = List.of("Title", "StaticName", "FieldTypeKind", "Description",
            "Required", "EnforceUniqueValues", "Indexed", "Group", "DefaultValue", "Choices", "MaxLength", "NumberOfLines",
            "RichText", "AllowMultipleValues", "MinimumValue", "MaximumValue", "DisplayFormat", "LookupList", "LookupField",
            "SelectionMode", "Formula", "OutputType");

    /**
     * Used only to check whether a lookup's original list already lives on the target site; the
     * static helpers of the same class are called directly.
     */
    private final SPLookupColumnRule lookupColumnRule = new SPLookupColumnRule();

    private String siteWebUrl;
    private SharePointListRow sourceList;
    private SPList targetList;
    private PatchNode siteNode;
    private boolean documentLibrary;
    /**
     * These three start empty and are filled by reading or by recovery; init empties them again,
     * so an instance reused for another list starts fresh.
     */
    private Set<SPListField> savedFieldSet = Collections.emptySet();
    private List<SPListField> spListFields = Collections.emptyList();
    private Set<String> skippedLookupFieldNames = Collections.emptySet();

    public void init(String siteWebUrl, SharePointListRow sourceList, SPList targetList, PatchNode siteNode, PatchNode listNode) {
        // Plain lists pass false here; the flag only changes the log line written for each created
        // field.
        init(siteWebUrl, sourceList, targetList, siteNode, listNode, false);
    }

    public void init(String siteWebUrl, SharePointListRow sourceList, SPList targetList, PatchNode siteNode, PatchNode listNode,
                     boolean documentLibrary) {
        this.siteWebUrl = siteWebUrl;
        this.sourceList = sourceList;
        this.targetList = targetList;
        this.siteNode = siteNode;
        this.documentLibrary = documentLibrary;
        this.savedFieldSet = Collections.emptySet();
        this.spListFields = Collections.emptyList();
        this.skippedLookupFieldNames = Collections.emptySet();
    }

    public void setPointRow(PointRow pointRow) {
        this.pointRow = pointRow;
    }

    /**
     * The fields saved with the source list; read on first use.
     */
    public Set<SPListField> getSavedFieldSet() {
        // An empty set counts as not read yet, so a source list with no saved fields is queried
        // again on every call.
        if (savedFieldSet.isEmpty()) {
            savedFieldSet = new LinkedHashSet<>(SPFieldUtils.getSavedFields(getSessionFactory(), pointRow, sourceList));
        }
        return savedFieldSet;
    }

    /**
     * The fields of the target list after the recovery.
     */
    public List<SPListField> getSpListFields() {
        return spListFields;
    }

    public Set<String> getSkippedLookupFieldNames() {
        return skippedLookupFieldNames;
    }

    @Override
    protected void recoverSharePointItem(String objectPath) {
        List<SPListField> savedFields = new ArrayList<>(getSavedFieldSet());
        // These are the names already on the live target list; a saved field with one of these
        // names is left as it is and never updated.
        Set<String> targetFieldNames = readTargetFields().stream()
                .map(SPListField::getInternalName)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Keys the lookup descriptions by internal field name, combining the saved fields with the
        // list's saved column rows at the same point.
        Map<String, SPLookupColumnRule.LookupField> lookupFields = SPLookupColumnRule.getLookupFields(savedFields,
                getSessionFactory().getDaoFactory().getSharePointListColumnDao().getListColumns(pointRow, sourceList.getExternalId()));

        Set<String> skipped = new LinkedHashSet<>();
        for (SPListField field : savedFields) {
            String internalName = field.getInternalName();
            // Read-only fields are skipped. A field without metadata is skipped too, because
            // createField needs its metadata type for the request body.
            if (Objects.isNull(internalName) || targetFieldNames.contains(internalName) || field.isReadOnlyField()
                    || Objects.isNull(field.getMetadata())) {
                continue;
            }
            SPLookupColumnRule.LookupField lookupField = lookupFields.get(internalName);
            // A dependent lookup is resolved through its primary field, so it takes the list id of
            // the primary field's looked-up list.
            if (Objects.nonNull(lookupField) && lookupField.isDependent()) {
                lookupField = SPLookupColumnRule.getPrimaryField(lookupFields.values(), lookupField);
            }
            // This is non-null only when the looked-up list is recovered in this run, because list
            // nodes sit under the site node keyed by source list id.
            PatchNode lookupListNode = Objects.isNull(lookupField) ? null : siteNode.getPatchData().getNodeByOriginalEid(lookupField.listId);
            // The field is skipped only when its lookup list is neither recovered in this run nor
            // originally on the target site. If the list is on the target site, the field is
            // created with a null node and keeps its saved LookupList value.
            if (Objects.nonNull(lookupField) && Objects.isNull(lookupListNode) && !lookupColumnRule.isOriginalListOnTargetSite(
                    getSessionFactory(), lookupField, sourceList.getExternalSiteId(), siteNode.getPatchedEid(), siteWebUrl)) {
                getSessionFactory().warn("Skip lookup field \"{}\" of list \"{}\": its source list is not on the target site",
                        internalName, sourceList.getDisplayName());
                skipped.add(internalName);
                continue;
            }
            createField(field, lookupListNode);
        }
        // Replaced as a whole, so the set names only the fields skipped in this run.
        skippedLookupFieldNames = skipped;
        // Read again so the result includes the fields just created, as the target site reports
        // them.
        spListFields = readTargetFields();
    }

    /**
     * @param lookupListNode the patch node of the recovered list a lookup field looks up, or null
     */
    private void createField(SPListField field, PatchNode lookupListNode) {
        Map<String, Object> body = new LinkedHashMap<>();
        SPMetadata metadata = new SPMetadata();
        // Only the type is copied from the saved metadata; in a SharePoint REST request the
        // __metadata type names the entity type of the new field.
        metadata.setType(field.getMetadata().getType());
        body.put("__metadata", metadata);
        for (String property : CREATION_PROPERTIES) {
            // Properties the saved field lacks are left out rather than sent as null.
            if (field.contains(property)) {
                body.put(property, field.get(property));
            }
        }
        // Falls back to the internal name when no StaticName was saved, so the request always
        // carries one.
        body.putIfAbsent("StaticName", field.getInternalName());
        if (Objects.nonNull(lookupListNode)) {
            // Replaces the saved lookup list id with the recovered list's id. For example, a saved
            // LookupList of source list A, recovered as target list B, is sent as B.
            body.put("LookupList", lookupListNode.getPatchedEid());
        }
        getSessionFactory().info("Create field \"{}\" in list \"{}\"{}", field.getInternalName(), targetList.getTitle(),
                documentLibrary ? " (document library)" : "");
        getSessionFactory().getGateFactory().getSharePointApiGate().postListField(siteWebUrl, targetList.getId(), JsonMapper.toString(body));
    }

    private List<SPListField> readTargetFields() {
        SPListFieldListContainer container = JsonUtils.fromJsonIgnoringErrors(getSessionFactory().getGateFactory().getSharePointApiGate()
                .getListFields(siteWebUrl, targetList.getId(), null, targetList.getTitle()), SPListFieldListContainer.class);
        // A null container, data or result list yields an empty mutable list, which makes every
        // saved field count as missing on the target.
        return Objects.isNull(container) || Objects.isNull(container.getData()) || Objects.isNull(container.getData().getResults())
                ? new ArrayList<>() : container.getData().getResults();
    }
}
