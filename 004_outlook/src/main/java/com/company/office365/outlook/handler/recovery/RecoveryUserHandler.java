/*
 * Resolves the mailbox a recovery writes into: the recovery target of the request when one is
 * given, else the backed-up user itself, looked up again in Microsoft 365 (ObtainUserHandler), so
 * the recovery works on the mailbox as it is now.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.handler.ObtainUserHandler;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;

import java.util.Objects;

public class RecoveryUserHandler extends AbstractVoidHandler<OutlookSessionFactory<?, ?>> {

    private final UserRow sourceUserRow;
    private UserRow userRow;

    public RecoveryUserHandler(UserRow sourceUserRow) {
        this.sourceUserRow = sourceUserRow;
    }

    @Override
    protected void voidHandle() {
        String target = ProtobufUtil.getRecoveryTarget(getSessionFactory());
        if (StringUtils.isEmpty(target)) {
            if (Objects.isNull(sourceUserRow)) {
                throw CommonException.build("User not found in backup");
            }
            target = sourceUserRow.getExternalId();
        }
        userRow = handleChild(new ObtainUserHandler<>(target));
        getSessionFactory().info("Recovery target mailbox \"{}\"", userRow.getMail());
    }

    public UserRow getUserRow() {
        return userRow;
    }
}
