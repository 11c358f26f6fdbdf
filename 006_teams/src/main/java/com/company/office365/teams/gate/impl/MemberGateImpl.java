/*
 * Retries the inherited paged member listing while Microsoft Graph keeps answering with what
 * TeamsUtil classifies as a bad request, waiting ten seconds before repeating the whole call; any
 * other CommonException is rethrown at once.
 */
package com.company.office365.teams.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.MemberGate;
import com.company.office365.teams.gate.model.Member;
import com.company.office365.teams.util.TeamsUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.ThreadUtils;

import java.util.List;
import java.util.function.Consumer;

public class MemberGateImpl extends AbstractOffice365Gate<Member> implements MemberGate {

    public MemberGateImpl(TeamsSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    @Override
    public ResponseBody<List<Member>> list(GateCriteria criteria, Consumer<ResponseBody<List<Member>>> callback,
                                           Consumer<SkipItem> callbackSkip) {
        int attempts = 0;
        while (true) {
            try {
                return super.list(criteria, callback, callbackSkip);
            } catch (CommonException ex) {
                // Post-increment allows exactly 20 retries: attempts 0 to 19 pass the check, and
                // the 21st bad-request failure sees 20 and is rethrown, after up to 200 seconds of
                // sleeping. Other errors short-circuit before the counter moves, so they are never
                // retried, yet they still reach the warning below.
                if (TeamsUtil.isBadRequestException(ex) && attempts++ < 20) {
                    getSessionFactory().info("Sleep for 10 seconds before retrying get members. Attempt: {} ", attempts);
                    ThreadUtils.sleep(Constants.MILLIS_IN_SECOND * 10L);
                } else {
                    getSessionFactory().warn("retry reached for URL: \"{}\"", criteria.getUri());
                    throw ex;
                }
            }
        }
    }
}
