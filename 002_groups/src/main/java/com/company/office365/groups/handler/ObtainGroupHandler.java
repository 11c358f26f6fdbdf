/*
 * Fetches a single group from the Graph beta endpoint, asking only for an explicit property list.
 * It fails with a not-found error when nothing with an id comes back. On success it logs the id
 * and name, caches the Group in the session keyed by its class, and returns the converted row. The
 * only state is the group id given at construction.
 */
package com.company.office365.groups.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.GateCriteria;
import com.company.core.handler.AbstractHandler;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.model.Group;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Objects;

/**
 * Reads one group by id from Graph (beta groups/{id}, which also has the creation options) and
 * converts it to a GroupRow; the Group is kept in the session under its class.
 */
public class ObtainGroupHandler extends AbstractHandler<GroupRow, GroupsSessionFactory<?, ?>> {

    private final String groupId;

    public ObtainGroupHandler(String groupId) {
        this.groupId = groupId;
    }

    @Override
    protected GroupRow doHandle() {
        // The id must be among the selected properties, since the check below rejects a group that
        // comes back without one.
        GateCriteria criteria = Office365Util.createCriteriaBeta(String.join("/", "groups", groupId))
                .setParam("$select", String.join(",", "id", "displayName", "description", "mail", "mailNickname",
                        "mailEnabled", "securityEnabled", "groupTypes", "creationOptions", "visibility", "theme",
                        "createdDateTime", "renewedDateTime", "expirationDateTime"));
        Group group = getSessionFactory().getGateFactory().getGroupGate().get(criteria);
        // A null result and a body without an id are both reported the same way:
        // RESOURCE_NOT_FOUND with the external-object-not-found id.
        if (Objects.isNull(group) || Objects.isNull(group.getId())) {
            throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.getCode())
                    .setMessage("Group by id \"%s\" not found.", groupId)
                    .setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                    .build();
        }
        getSessionFactory().info("Received group \"{}\" => \"{}\"", group.getId(), group.getDisplayName());
        // Later steps of the session can read the Graph object itself here, not only the converted
        // row.
        getSessionFactory().putCachedValue(Group.class, group);
        // The Group to GroupRow mapping is whatever converter the conversion service holds for
        // that pair.
        return ApplicationContextProvider.getConversionService().convert(group, GroupRow.class);
    }
}
