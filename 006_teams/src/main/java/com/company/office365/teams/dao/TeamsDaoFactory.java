/*
 * Prototype-scoped factory that adds the Teams DAOs to the OneDrive (and Outlook) ones.
 */
package com.company.office365.teams.dao;

import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.teams.dao.impl.ChannelDaoImpl;
import com.company.office365.teams.dao.impl.ChannelMetadataDaoImpl;
import com.company.office365.teams.dao.impl.ChatMessageDaoImpl;
import com.company.office365.teams.dao.impl.TabDaoImpl;
import com.company.office365.teams.dao.impl.TeamDaoImpl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Spring makes a new factory for each injection or lookup of this bean, so callers holding
 * different factories do not share one.
 */
@Component
@Scope("prototype")
public class TeamsDaoFactory extends OneDriveDaoFactory {

    /**
     * Each getter passes the implementation class to the inherited getInstance and hands back the
     * Teams interface, so callers see only the interface type.
     */
    public TeamDao getTeamDao() {
        return getInstance(TeamDaoImpl.class);
    }

    public ChannelDao getChannelDao() {
        return getInstance(ChannelDaoImpl.class);
    }

    public ChannelMetadataDao getChannelMetadataDao() {
        return getInstance(ChannelMetadataDaoImpl.class);
    }

    public TabDao getTabDao() {
        return getInstance(TabDaoImpl.class);
    }

    /**
     * ChatMessageDao lives in this package, so it needs no import, unlike the impl classes.
     */
    public ChatMessageDao getChatMessageDao() {
        return getInstance(ChatMessageDaoImpl.class);
    }

}
