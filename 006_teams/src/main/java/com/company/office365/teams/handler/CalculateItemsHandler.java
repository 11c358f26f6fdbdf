/*
 * Estimates the backup size of one team by summing the serialized byte lengths of its tags,
 * members, channels and channel tabs, while bumping the session factory's discovered counters and
 * total size. Tags, members and channels are read page by page through iterator gates; tab
 * listings are started per channel and collected afterwards by polling. The per-kind counts live
 * in this instance and are only logged. A FORBIDDEN error from any request is turned into a
 * TEAMS_NOT_LICENSED error that carries the extracted Graph message.
 */
package com.company.office365.teams.handler;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.process.ProcessHolder;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.Channel;
import com.company.office365.teams.gate.model.Member;
import com.company.office365.teams.gate.model.Tab;
import com.company.office365.teams.gate.model.TeamTag;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.ByteUtils;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.tuple.Pair;

@RequiredArgsConstructor
public class CalculateItemsHandler extends AbstractVoidHandler<TeamsSessionFactory<?, ?>> {

    /**
     * Running totals used only for the log lines; they are never reset, so calling the handler
     * twice on one instance would make the logged counts grow.
     */
    private final TeamRow teamRow;
    private long tagsCount = 0;
    private long tagMembersCount = 0;
    private long membersCount = 0;
    private long channelsCount = 0;
    private long tabsCount = 0;

    @Override
    protected void voidHandle() {
        try {
            // The team is counted as discovered before any request, so it is counted even when a
            // later call fails.
            getSessionFactory().getDetailedTeams().getDiscoveredCount().incrementAndGet();

            // tags
            long tagsSize = calculateTeamTags();
            getSessionFactory().info("Total: tags: \"{}\", tag members: \"{}\", size: \"{}\"", tagsCount, tagMembersCount, ConverterUtils.formatSize(tagsSize));

            // team members
            long membersSize = calculateTeamMembers();
            getSessionFactory().info("Total: team members: \"{}\", size: \"{}\"", membersCount, ConverterUtils.formatSize(membersSize));

            // channels and tabs
            long channelsSize = calculateChannels();
            getSessionFactory().info("Total: channels: \"{}\", tabs: \"{}\", size: \"{}\"", channelsCount, tabsCount, ConverterUtils.formatSize(channelsSize));

            // Only the summed size reaches the shared total; if any step throws, none of this
            // team's size is added.
            long totalTeamSize = tagsSize + membersSize + channelsSize;
            getSessionFactory().getTotalSize().addAndGet(totalTeamSize);
        } catch (CommonException ex) {
            // Any other code, and every FORBIDDEN after its mapping, still leaves the handler
            // through an exception.
            if (ex.getCode() == ExceptionCode.FORBIDDEN) {
                String message = TeamsUtil.getMsGraphErrorMessage(ex.getMessage());
                throw CommonException.newBuilder().setId(PrimaryProtocolExtender.ErrorCode.TEAMS_NOT_LICENSED.getCode()).setMessage(message).build();
            } else {
                throw ex;
            }
        }
    }

    /**
     * Each tag's size is the length of its byte form from ByteUtils.bytes; for example, two tags
     * of 120 and 80 bytes add 200. Tags are read from the beta endpoint, members from v1.
     */
    private long calculateTeamTags() {
        IteratorGate<TeamTag> iteratorGate = getSessionFactory().getGateFactory().getTagGate()
                .bind(Office365Util.createCriteriaBeta(String.join("/", "teams", teamRow.getExternalId(), "tags")));
        long totalSize = 0;
        while (iteratorGate.hasNext()) {
            List<TeamTag> tags = iteratorGate.next();
            totalSize += tags.stream()
                    .map(ByteUtils::bytes)
                    .mapToLong(n -> n.length).sum();
            tagsCount += tags.size();
            // Tag members are not fetched; their count comes from each tag's own member count,
            // summed into a long.
            tagMembersCount += tags.stream().mapToInt(TeamTag::getMemberCount).sum();
        }
        return totalSize;
    }

    private long calculateTeamMembers() {
        IteratorGate<Member> iteratorGate = getSessionFactory().getGateFactory().getMemberGate()
                .bind(Office365Util.createCriteriaV1(String.join("/", "teams", teamRow.getExternalId(), "members")));
        long totalSize = 0;
        while (iteratorGate.hasNext()) {
            List<Member> members = iteratorGate.next();
            // Members are counted as discovered page by page, before the size of the page is
            // added.
            getSessionFactory().getDetailedMembers().getDiscoveredCount().addAndGet(members.size());
            totalSize += members.stream()
                    .map(ByteUtils::bytes)
                    .mapToLong(n -> n.length).sum();
            membersCount += members.size();
        }
        return totalSize;
    }

    private long calculateChannels() {
        // Supported app ids are fetched once per team and reused to filter the tabs of every
        // channel.
        List<String> supportedAppIds = TeamsUtil.getSupportedAppIds(getSessionFactory(), teamRow.getExternalId());
        GateCriteria criteria = Office365Util.createCriteriaBeta(String.join("/", "teams", teamRow.getExternalId(), "channels"));
        long totalSize = 0;
        final List<ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Tab>>>> holders = new ArrayList<>();

        IteratorGate<Channel> iteratorGate = getSessionFactory().getGateFactory().getChannelGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Channel> channels = iteratorGate.next();
            List<Channel> filteredChannels = TeamsUtil.filterAllowedForBackupChannels(channels);
            // Pages where no channel is allowed for backup add nothing and start no tab requests.
            if (filteredChannels.isEmpty()) {
                continue;
            }

            getSessionFactory().getDetailedChannels().getDiscoveredCount().addAndGet(filteredChannels.size());
            for (Channel channel : filteredChannels) {
                // Tab listings are started for every allowed channel while paging continues, and
                // are collected only after the channel pages are exhausted.
                addTabHandler(holders, channel);
            }
            totalSize += filteredChannels.stream().map(ByteUtils::bytes).mapToLong(n -> n.length).sum();
            channelsCount += filteredChannels.size();
        }

        // Tab sizes are added to the channel total, so the logged channel size already includes
        // the tabs.
        totalSize += processTabHandlers(holders, supportedAppIds);
        return totalSize;
    }

    /**
     * Each request asks Graph to expand teamsApp, so tabs come back with their app details; no
     * callbacks are passed, so results are read only from the holder.
     */
    private void addTabHandler(List<ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Tab>>>> holders, Channel channel) {
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "teams", teamRow.getExternalId(), "channels", channel.getId(), "tabs"))
                .setParam("$expand", "teamsApp");
        holders.add(getSessionFactory().getGateFactory().getTabGate().listHolder(criteria, null, null));
    }

    /**
     * Drains the holders in whatever order they finish, so totals do not depend on channel order.
     * Each pass takes one finished holder, or sleeps a second when none is ready, and loops until
     * the list is empty. Tabs are filtered by the supported app ids before they are counted and
     * sized.
     */
    private long processTabHandlers(List<ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Tab>>>> holders, List<String> supportedAppIds) {
        long totalSize = 0;
        while (!holders.isEmpty()) {
            getSessionFactory().isAborted();
            // Only holders already finished are taken, so getResult is never read from a holder
            // still running.
            final ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Tab>>> holder = holders.stream().filter(ProcessHolder::isFinished).findFirst().orElse(null);
            if (Objects.isNull(holder)) {
                ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
                continue;
            }
            holders.remove(holder);
            List<Tab> tabs = holder.getResult().getValues();
            List<Tab> filteredTabs = TeamsUtil.filterAllowedForBackupTabs(tabs, supportedAppIds);
            getSessionFactory().getDetailedTabs().getDiscoveredCount().addAndGet(filteredTabs.size());
            totalSize += filteredTabs.stream().map(ByteUtils::bytes).mapToLong(n -> n.length).sum();
            tabsCount += filteredTabs.size();
        }
        return totalSize;
    }
}
