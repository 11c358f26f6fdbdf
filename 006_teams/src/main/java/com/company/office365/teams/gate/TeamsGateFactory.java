/*
 * Extends the OneDrive gate factory with one getter per Teams resource: team, tag, member,
 * channel, tab, installed app and chat message. Each getter hands getGate a key class and a
 * function that builds the gate from the session factory. The generic gates reuse the
 * AbstractOffice365Gate constructor through a method reference.
 */
package com.company.office365.teams.gate;

import com.company.core.data.SessionFactory;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.impl.AppGateImpl;
import com.company.office365.teams.gate.impl.ChannelGateImpl;
import com.company.office365.teams.gate.impl.ChatMessageGateImpl;
import com.company.office365.teams.gate.impl.MemberGateImpl;
import com.company.office365.teams.gate.impl.TabGateImpl;
import com.company.office365.teams.gate.impl.TagGateImpl;
import com.company.office365.teams.gate.impl.TeamGateImpl;
import com.company.office365.teams.gate.model.Channel;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.teams.gate.model.InstalledApp;
import com.company.office365.teams.gate.model.Tab;
import com.company.office365.teams.gate.model.Team;
import com.company.office365.teams.gate.model.TeamTag;

/**
 * OneDrive (and Outlook) gates plus the Teams gates of one session.
 */
public class TeamsGateFactory extends OneDriveGateFactory {

    public TeamsGateFactory(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    public Office365Gate<Team> getTeamGate() {
        return getGate(TeamGateImpl.class, TeamGateImpl::new);
    }

    public Office365Gate<TeamTag> getTagGate() {
        return getGate(TagGateImpl.class, TagGateImpl::new);
    }

    public MemberGate getMemberGate() {
        // Keyed by the MemberGate interface rather than the impl class. The builder casts the
        // session factory to TeamsSessionFactory, so a factory created with any other session type
        // fails with ClassCastException when the member gate is built.
        return getGate(MemberGate.class, sessionFactory -> new MemberGateImpl((TeamsSessionFactory<?, ?>) sessionFactory));
    }

    public Office365Gate<Channel> getChannelGate() {
        return getGate(ChannelGateImpl.class, ChannelGateImpl::new);
    }

    public Office365Gate<Tab> getTabGate() {
        return getGate(TabGateImpl.class, TabGateImpl::new);
    }

    public Office365Gate<InstalledApp> getAppGate() {
        return getGate(AppGateImpl.class, AppGateImpl::new);
    }

    public Office365Gate<ChatMessage> getChatMessageGate() {
        return getGate(ChatMessageGateImpl.class, ChatMessageGateImpl::new);
    }
}
