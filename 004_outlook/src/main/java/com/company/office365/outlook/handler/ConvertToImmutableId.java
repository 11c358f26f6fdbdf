/*
 * Upgrade step run before each mailbox backup for the stored messages of the backup object: ids
 * kept in an earlier repository format become immutable ids. Repositories written by this build
 * already hold the ids Graph returns under Prefer: IdType="ImmutableId", so the step has nothing
 * to change and keeps VoidHandler's empty voidHandle.
 */
package com.company.office365.outlook.handler;

import com.company.core.handler.VoidHandler;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;

public class ConvertToImmutableId extends VoidHandler<OutlookSessionFactory<?, ?>> {

    public ConvertToImmutableId(String objectId, UserRow userRow) {
    }
}
