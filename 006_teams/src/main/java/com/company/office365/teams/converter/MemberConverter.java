/*
 * Converts Teams members to and from UserRow, the user record from the outlook DAO model. A member
 * built for the API gets a fixed conversation-member type, owner or empty roles, and a bind URL
 * made from the row's external id. A member read back becomes OWNER when it holds the owner roles.
 */
package com.company.office365.teams.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.UserType;
import com.company.office365.teams.gate.model.Member;
import com.company.office365.teams.util.TeamsUtil;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class MemberConverter extends AbstractConverter<Member, UserRow> {
	
	protected Converter<UserRow, Member> row2dto() {
		return new Converter<UserRow, Member>() {
			@Override
			public Member convert(UserRow userRow) {
				Member member = new Member();
				member.setType("#microsoft.graph.aadUserConversationMember");
				// Only rows typed OWNER get the owner role set. Every other user type gets the
				// empty role set.
				member.setRoles(UserType.OWNER.equals(userRow.getType()) ? TeamsUtil.MEMBER_OWNER_ROLES : TeamsUtil.MEMBER_EMPTY_ROLES);
				member.setUserBind(TeamsUtil.generateMemberBindUrl(userRow.getExternalId()));
				return member;
			}
		};
	}
	
	protected Converter<Member, UserRow> dto2row() {
		return new Converter<Member, UserRow>() {
			@Override
			public UserRow convert(Member member) {
				UserRow userRow = new UserRow();
				userRow.setExternalId(member.getUserId());
				// The principal name takes the member's raw display name, while the display name
				// itself comes from TeamsUtil.getMemberDisplayName.
				userRow.setPrincipalName(member.getDisplayName());
				userRow.setDisplayName(TeamsUtil.getMemberDisplayName(member));
				// A roles list holding the owner roles maps to OWNER; any other list maps to MEMBER.
				// A null roles list throws here.
				userRow.setType(member.getRoles().containsAll(TeamsUtil.MEMBER_OWNER_ROLES) ? UserType.OWNER : UserType.MEMBER);
				userRow.setMail(member.getEmail());
				return userRow;
			}
		};
	}
	
}
