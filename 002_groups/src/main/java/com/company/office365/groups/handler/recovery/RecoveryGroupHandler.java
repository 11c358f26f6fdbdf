package com.company.office365.groups.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.handler.AbstractHandler;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.model.Group;
import com.company.office365.util.Office365Util;

/**
 * Creates the target group of a recovery from the backed-up group row (POST groups) and returns
 * the new group's id.
 */
public class RecoveryGroupHandler extends AbstractHandler<String, GroupsSessionFactory<?, ?>> {

    private final GroupRow groupRow;

    public RecoveryGroupHandler(GroupRow groupRow) {
        this.groupRow = groupRow;
    }

    @Override
    protected String doHandle() {
        Group group = ApplicationContextProvider.getConversionService().convert(groupRow, Group.class);
        GateCriteria criteria = Office365Util.createCriteriaV1("groups").setBody(group, BodyFormat.OBJECT);
        Group created = getSessionFactory().getGateFactory().getGroupGate().create(criteria);
        getSessionFactory().info("Created group \"{}\" => \"{}\" from \"{}\"", created.getId(), group.getDisplayName(), groupRow.getExternalId());
        return created.getId();
    }
}
