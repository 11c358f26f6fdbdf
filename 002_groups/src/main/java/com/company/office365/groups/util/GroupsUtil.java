package com.company.office365.groups.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupType;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.UserType;
import com.company.office365.outlook.gate.model.item.User;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Arrays;
import java.util.List;

import lombok.experimental.UtilityClass;

/**
 * Helpers shared by the group backup and recovery handlers.
 */
@UtilityClass
public class GroupsUtil {

    private static final String UNIFIED_GROUP_TYPE = "Unified";

    /**
     * A group listing "Unified" among its types is a Microsoft 365 group; otherwise the mail and
     * security flags tell a (mail-enabled) security group from a distribution list.
     */
    public static GroupType getGroupType(GroupRow groupRow) {
        if (Arrays.asList(CommonUtils.valueOrEmpty(groupRow.getTypes()).split(",")).contains(UNIFIED_GROUP_TYPE)) {
            return GroupType.UNIFIED;
        }
        if (groupRow.isSecurityEnabled()) {
            return groupRow.isMailEnabled() ? GroupType.MAIL_ENABLED_SECURITY : GroupType.SECURITY;
        }
        return GroupType.DISTRIBUTION;
    }

    /**
     * Graph path segment of a group's users of the type: groups/{id}/owners or groups/{id}/members.
     */
    public static String getMemberPathByType(UserType userType) {
        switch (userType) {
            case OWNER:
                return "owners";
            case MEMBER:
                return "members";
            default:
                throw CommonException.unsupported(userType.name());
        }
    }

    /**
     * The first owner, or else the first member, of the group that has a principal name, as a user
     * row typed by the list it came from. EWS requests for the group mailbox run as this user.
     */
    public static UserRow getAnyGroupUser(GroupsSessionFactory<?, ?> sessionFactory, String groupEid) {
        for (UserType userType : new UserType[]{UserType.OWNER, UserType.MEMBER}) {
            GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "groups", groupEid, getMemberPathByType(userType)), 100)
                    .setParam("$select", String.join(",", "id", "displayName", "givenName", "surname", "mail", "userPrincipalName"))
                    .setGrantType(Office365Util.getGrantType(userType));
            IteratorGate<User> iteratorGate = sessionFactory.getGateFactory().getUserGate().bind(criteria);
            while (iteratorGate.hasNext()) {
                List<User> users = iteratorGate.next();
                for (User user : users) {
                    if (StringUtils.isEmpty(user.getUserPrincipalName())) {
                        continue;
                    }
                    UserRow userRow = ApplicationContextProvider.getConversionService().convert(user, UserRow.class);
                    userRow.setType(userType);
                    sessionFactory.info("Group \"{}\" is accessed as {} \"{}\"", groupEid, userType, user.getUserPrincipalName());
                    return userRow;
                }
            }
        }
        throw CommonException.newBuilder()
                .setId(PrimaryProtocolExtender.ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.getCode())
                .setMessage("Group \"%s\" has no owner or member to access its mailbox.", groupEid)
                .build();
    }

    /**
     * Points written by this build (they carry its version) keep the group mailbox as folder and
     * message rows (the posts in one Inbox), restored as a folder tree through EWS; older points
     * without a version keep post rows, restored one by one.
     */
    public static boolean isAllMBDataViaEWSApproach(PointRow pointRow) {
        return StringUtils.notEmpty(pointRow.getVersion());
    }

}
