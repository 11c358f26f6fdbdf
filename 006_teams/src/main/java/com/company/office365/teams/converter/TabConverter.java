/*
 * Converts Teams tabs into TabRow records for storage, and a row back into a tab that carries only
 * its display name. The stored type is the display name of the tab's Teams app.
 */
package com.company.office365.teams.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.teams.dao.model.TabRow;
import com.company.office365.teams.gate.model.Tab;
import com.company.office365.teams.util.TeamsUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class TabConverter extends AbstractConverter<Tab, TabRow> {
	
	protected Converter<TabRow, Tab> row2dto() {
		return new Converter<TabRow, Tab>() {
			@Override
			public Tab convert(TabRow tabRow) {
				Tab tab = new Tab();
				tab.setDisplayName(tabRow.getDisplayName());
				return tab;
			}
		};
	}
	
	protected Converter<Tab, TabRow> dto2row() {
		return new Converter<Tab, TabRow>() {
			@Override
			public TabRow convert(Tab tab) {
				TabRow tabRow = new TabRow();
				tabRow.setExternalId(tab.getId());
				// The display name is passed with a length of MAX_TEAM_CHANNEL_TAB_LENGTH and an empty default.
				tabRow.setDisplayName(StringUtils.correctValue(tab.getDisplayName(), "", TeamsUtil.MAX_TEAM_CHANNEL_TAB_LENGTH));
				// A tab without a Teams app throws a NullPointerException here.
				tabRow.setType(tab.getTeamsApp().getDisplayName());
				// A null web URL is stored as an empty string.
				tabRow.setWebUrl(CommonUtils.valueOrDefault(tab.getWebUrl(), ""));
				return tabRow;
			}
		};
	}
	
}
