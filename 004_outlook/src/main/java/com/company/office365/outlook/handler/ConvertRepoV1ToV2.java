/*
 * Upgrade step run before each mailbox backup: the rows of a backup object kept in the first
 * repository layout move to the second one, whose points hold only their changes (see
 * DeleteBackupV2Handler). Repositories written by this build use the second layout from the
 * start, so the step has nothing to change and keeps VoidHandler's empty voidHandle.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.model.ObjectRow;
import com.company.core.handler.VoidHandler;
import com.company.office365.outlook.data.OutlookSessionFactory;

public class ConvertRepoV1ToV2<S extends OutlookSessionFactory<?, ?>> extends VoidHandler<S> {

    public ConvertRepoV1ToV2(ObjectRow objectRow) {
    }
}
