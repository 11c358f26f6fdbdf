/*
 * Loads attachment rows for a set of messages by filtering on the message id column of MailAttachmentRow, using
 * the base class's generic row query.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.MailAttachmentDao;
import com.company.office365.outlook.dao.model.MailAttachmentRow;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class MailAttachmentDaoImpl extends AbstractDao<MailAttachmentRow> implements MailAttachmentDao
{
	private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/message/attachment/%s";

	public MailAttachmentDaoImpl()
	{
		super(PATH_SCRIPT_FOLDER);
	}

	@Override
	public List<MailAttachmentRow> getRows(final Collection<String> messageIds)
	{
		// An empty collection returns an empty list at once rather than querying with no ids.
		if (messageIds.isEmpty())
		{
			return Collections.emptyList();
		}

		final MailAttachmentRow mailAttachmentRow = new MailAttachmentRow();
		mailAttachmentRow.setColumnValue(MailAttachmentRow.MESSAGE_ID_INDEX, messageIds);

		return getRows(mailAttachmentRow);
	}
}
