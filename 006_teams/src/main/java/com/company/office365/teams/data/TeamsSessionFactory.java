/*
 * Adds Teams backup counters to the OneDrive session factory. Each kind of backed-up item gets its
 * own DetailedInfo, tagged with the logical job step it belongs to. Other code reaches these
 * counters through the getters. getStepInfos groups them into per-step progress entries, and
 * fillBackupDetails writes their counts into the backup details map under short keys.
 */
package com.company.office365.teams.data;

import com.company.core.data.DetailedInfo;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.teams.dao.TeamsDaoFactory;
import com.company.office365.teams.gate.TeamsGateFactory;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.util.resources.SharedResourcesProducer;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TeamsSessionFactory<D extends TeamsDaoFactory, G extends TeamsGateFactory> extends OneDriveSessionFactory<D, G> {

	/**
	 * Teams and team attachments fall under the metadata step. Channels, tabs, messages and
	 * members fall under the item metadata-and-content step.
	 */
	private final DetailedInfo detailedTeams = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.TEAM_BACKUP_METADATA);
	private final DetailedInfo detailedTeamAttachments = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.TEAM_BACKUP_METADATA);
	private final DetailedInfo detailedChannels = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.TEAM_BACKUP_ITEM_METADATA_AND_CONTENT);
	private final DetailedInfo detailedTabs = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.TEAM_BACKUP_ITEM_METADATA_AND_CONTENT);
	private final DetailedInfo detailedChatMessages = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.TEAM_BACKUP_ITEM_METADATA_AND_CONTENT);
	private final DetailedInfo detailedMembers = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.TEAM_BACKUP_ITEM_METADATA_AND_CONTENT);

	public TeamsSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resources) {
		super(request, resources);
	}

	public DetailedInfo getDetailedTeams() {
		return detailedTeams;
	}

	public DetailedInfo getDetailedTeamAttachments() {
		return detailedTeamAttachments;
	}

	public DetailedInfo getDetailedChannels() {
		return detailedChannels;
	}

	public DetailedInfo getDetailedTabs() {
		return detailedTabs;
	}

	public DetailedInfo getDetailedChatMessages() {
		return detailedChatMessages;
	}

	public DetailedInfo getDetailedMembers() {
		return detailedMembers;
	}
	
	/**
	 * Returns two entries: teams alone, and one merged entry for the item step. The merged entry
	 * combines channels, tabs, chat messages and the inherited OneDrive folders and files.
	 * Attachments and members are not part of either entry.
	 */
	protected List<DetailedInfo> getStepInfos() {
		return Arrays.asList(detailedTeams, SessionUtil.mergeInfos(JobConstants.EXECUTION_LOGICAL_STEP.TEAM_BACKUP_ITEM_METADATA_AND_CONTENT, 
			new DetailedInfo[]{detailedChannels, detailedTabs, detailedChatMessages, getDetailedFolders(), getDetailedFiles()})
		);
	}

	/**
	 * The parent's details are filled first, then each Teams counter is added under its own key,
	 * and export_api is always set to true.
	 */
	@Override
	protected void fillBackupDetails(Map<String, Object> details) {
		super.fillBackupDetails(details);
		fillBackupDetails(details, "cnt_tm", detailedTeams);
		fillBackupDetails(details, "cnt_tm_ch", detailedChannels);
		fillBackupDetails(details, "cnt_tm_ch_tb", detailedTabs);
		fillBackupDetails(details, "cnt_tm_ch_mes", detailedChatMessages);
		// Members are reported here even though they are left out of the step infos. Attachments
		// are not reported at all.
		fillBackupDetails(details, "cnt_tm_memb", detailedMembers);
		details.put("export_api", true);
	}

}
