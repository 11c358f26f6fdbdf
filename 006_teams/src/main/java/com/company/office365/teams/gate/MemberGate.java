/*
 * Members of a team (teams/{id}/members): listed, added and given other roles.
 */
package com.company.office365.teams.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.teams.gate.model.Member;

public interface MemberGate extends Office365Gate<Member> {
}
