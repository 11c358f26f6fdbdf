/*
 * Converts Teams channels between the gate model and the stored ChannelRow, in both directions,
 * through the row2dto and dto2row hooks of AbstractConverter. Storing copies the external id,
 * membership type and creation time, and passes the text fields through StringUtils.correctValue
 * with a per-field length. Reading a row back restores only the display name and membership type.
 */
package com.company.office365.teams.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.gate.model.Channel;
import com.company.office365.teams.util.TeamsUtil;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class ChannelConverter extends AbstractConverter<Channel, ChannelRow> {
	
	protected Converter<ChannelRow, Channel> row2dto() {
		return new Converter<ChannelRow, Channel>() {
			@Override
			public Channel convert(ChannelRow channelRow) {
				Channel channel = new Channel();
				channel.setDisplayName(channelRow.getDisplayName());
				channel.setMembershipType(channelRow.getMembershipType());
				return channel;
			}
		};
	}
	
	protected Converter<Channel, ChannelRow> dto2row() {
		return new Converter<Channel, ChannelRow>() {
			@Override
			public ChannelRow convert(Channel channel) {
				ChannelRow channelRow = new ChannelRow();
				channelRow.setExternalId(channel.getId());
				// The display name is passed with a length of MAX_TEAM_CHANNEL_LENGTH and an empty
				// default. The description uses 255.
				channelRow.setDisplayName(StringUtils.correctValue(channel.getDisplayName(), "", TeamsUtil.MAX_TEAM_CHANNEL_LENGTH));
				channelRow.setDescription(StringUtils.correctValue(channel.getDescription(), "", 255));
				channelRow.setMembershipType(channel.getMembershipType());
				channelRow.setCreated(DatetimeUtils.getDateTimeZone(channel.getCreatedDateTime()));
				return channelRow;
			}
		};
	}
	
}
