/*
 * Shows the recovered fields of a list in its default view: every visible field that is not a
 * SharePoint one and not shown yet is added to the view.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.impl.SharePointListViewGateImpl;
import com.company.office365.sharepoint.pojo.list.SPList;
import com.company.office365.sharepoint.pojo.list.field.SPListField;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * init binds the session, the site URL, the target list and the fields to consider.
 * recoverSharePointItem reads the default view's field names once, then adds each qualifying field
 * through the view gate, one call per field.
 */
@Component
@Scope("prototype")
public class SharePointListViewRecoveryHandler extends AbstractSharePointRecoveryHandler {

    private String siteWebUrl;
    private SPList targetList;
    private List<SPListField> fields = Collections.emptyList();

    public void init(SharePointSessionFactory<?, ?> sessionFactory, String siteWebUrl, SPList targetList, List<SPListField> fields) {
        init(sessionFactory);
        this.siteWebUrl = siteWebUrl;
        this.targetList = targetList;
        // A null list counts as no fields, so the recovery then adds nothing to the view.
        this.fields = Objects.nonNull(fields) ? fields : Collections.emptyList();
    }

    @Override
    protected void recoverSharePointItem(String objectPath) {
        SharePointListViewGateImpl viewGate = getSessionFactory().getGateFactory().getSharePointListViewGate();
        // Read once; fields added afterwards are tracked in this set rather than read back from
        // the view.
        Set<String> shownFields = new HashSet<>(viewGate.getDefaultViewFields(siteWebUrl, targetList.getId()));
        for (SPListField field : fields) {
            String internalName = field.getInternalName();
            if (Objects.isNull(internalName) || field.isHidden() || field.isReadOnlyField() || shownFields.contains(internalName)
                    || Boolean.TRUE.equals(field.get("FromBaseType"))) {
                continue;
            }
            viewGate.addDefaultViewField(siteWebUrl, targetList.getId(), internalName);
            // Recorded so that a second field with the same internal name in the list is not added
            // twice.
            shownFields.add(internalName);
        }
    }
}
