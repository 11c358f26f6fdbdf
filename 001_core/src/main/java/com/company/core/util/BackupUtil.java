/*
 * Kinds of backup a BACKUP request asks for. A synthetic (full) backup is an incremental one that
 * the Transporter merges with its parent, so blobs kept from the parent are declared as not
 * changed (request flag 0x800). An active (full) backup starts anew: its target savepoint names no
 * previous savepoint, so a stream backup does not seed its metadata from the latest one.
 */
package com.company.core.util;

import com.company.core.data.SessionFactory;
import com.company.product.util.StringUtils;

import lombok.experimental.UtilityClass;

@UtilityClass
public class BackupUtil {

    public static boolean isActiveType(SessionFactory<?, ?> sessionFactory) {
        return StringUtils.isEmpty(ProtobufUtil.getTargetSavepoint(sessionFactory).getPreviousId());
    }

    public static boolean isSyntheticType(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.isFullSynthetic();
    }

    public static boolean notSyntheticType(SessionFactory<?, ?> sessionFactory) {
        return !isSyntheticType(sessionFactory);
    }
}
