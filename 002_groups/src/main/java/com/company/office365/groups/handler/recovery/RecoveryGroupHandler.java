package com.company.office365.groups.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.Dao;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.handler.AbstractHandler;
import com.company.core.util.RepositoryUtil;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.model.Group;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.UserType;
import com.company.office365.util.Office365Util;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Creates the target group of a recovery from the backed-up group row (POST groups) and returns
 * the new group's id. The users stored in the recovery point (those the group mailbox was reached
 * as) become its owners or members, so the new group's mailbox can be reached the same way.
 */
public class RecoveryGroupHandler extends AbstractHandler<String, GroupsSessionFactory<?, ?>> {

    private final GroupRow groupRow;

    public RecoveryGroupHandler(GroupRow groupRow) {
        this.groupRow = groupRow;
    }

    @Override
    protected String doHandle() {
        Group group = ApplicationContextProvider.getConversionService().convert(groupRow, Group.class);
        Map<String, Object> body = ApplicationContextProvider.getObjectMapper().convertValue(group, new TypeReference<Map<String, Object>>() {
        });
        // Graph sets the expiration itself; it is read-only there.
        body.remove("expirationDateTime");
        List<String> owners = new ArrayList<>();
        List<String> members = new ArrayList<>();
        List<UserRow> userRows = getSessionFactory().getDaoFactory().getUserDao()
                .getRecursiveFull(RepositoryUtil.getSourceSavepoint(getSessionFactory()), Dao.EMPTY_CRITERIA);
        for (UserRow userRow : userRows) {
            String user = String.join("/", Office365Util.getGraphUrl(), "v1.0", "users", userRow.getExternalId());
            (Objects.equals(UserType.MEMBER, userRow.getType()) ? members : owners).add(user);
        }
        if (!owners.isEmpty()) {
            body.put("owners@odata.bind", owners);
        }
        if (!members.isEmpty()) {
            body.put("members@odata.bind", members);
        }
        GateCriteria criteria = Office365Util.createCriteriaV1("groups").setBody(body, BodyFormat.OBJECT);
        Group created = getSessionFactory().getGateFactory().getGroupGate().create(criteria);
        getSessionFactory().info("Created group \"{}\" => \"{}\" from \"{}\"", created.getId(), group.getDisplayName(), groupRow.getExternalId());
        return created.getId();
    }
}
