/*
 * Upgrade step run before each mailbox backup: message checksums of an earlier repository format,
 * which covered the size column, are computed again over MessageBackupHandler's
 * MESSAGE_CHECKSUM_INDEXES, which leave the size out. Repositories written by this build compute
 * every message checksum over those indexes, so the step has nothing to change and keeps
 * VoidHandler's empty voidHandle.
 */
package com.company.office365.outlook.handler;

import com.company.core.handler.VoidHandler;
import com.company.office365.outlook.data.OutlookSessionFactory;

public class ConvertMessageChecksumWithoutSize extends VoidHandler<OutlookSessionFactory<?, ?>> {

    public ConvertMessageChecksumWithoutSize(String objectId) {
    }
}
