/*
 * Spring component for channel metadata rows, built from AbstractDao alone and set up with this
 * class's script path.
 */
package com.company.office365.teams.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.teams.dao.ChannelMetadataDao;
import com.company.office365.teams.dao.model.ChannelMetadataRow;

import org.springframework.stereotype.Component;

@Component
public class ChannelMetadataDaoImpl extends AbstractDao<ChannelMetadataRow> implements ChannelMetadataDao {

    /**
     * The trailing %s is a format slot inside the channel-metadata script folder.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/teams/script/channel-metadata/%s";

    public ChannelMetadataDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

}
