/*
 * Resolves a user by GUID through the Graph users endpoint and caches the converted UserRow in the
 * session. For mailbox entry types, it rejects guest accounts. It then requires either an active
 * Exchange service plan or a shared mailbox, and otherwise throws a licensing error. The
 * shared-mailbox test reads mailbox settings from the beta endpoint, and that read needs one of
 * the MailboxSettings permissions.
 */
package com.company.office365.outlook.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.GateCriteria;
import com.company.core.handler.AbstractHandler;
import com.company.core.util.ProtobufUtil;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.LicenseDetail;
import com.company.office365.outlook.gate.model.item.MailboxSetting;
import com.company.office365.outlook.gate.model.item.ServicePlanInfo;
import com.company.office365.outlook.gate.model.item.User;
import com.company.office365.outlook.gate.model.item.UserPurposeType;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;

public class ObtainUserHandler<S extends OutlookSessionFactory<?, ?>> extends AbstractHandler<UserRow, S> {
    /**
     * Only these entry types get the guest and licence checks; other entries accept any user that
     * is found.
     */
    private static final Set<JavaProtocolExtender.EntryType> OUTLOOK_ENTRY_IDS = Stream.of(
            JavaProtocolExtender.EntryType.OTHER_MAILBOX,
            JavaProtocolExtender.EntryType.USER_MAILBOX).collect(Collectors.toSet());

    /**
     * Plan names that count as a mailbox licence, matched exactly and case-sensitively.
     */
    private static final Set<String> EXCHANGE_MAILBOX_PLANS = Set.of(
            "EXCHANGE_S_ENTERPRISE",
            "EXCHANGE_S_STANDARD",
            "EXCHANGE_S_DESKLESS",
            "EXCHANGE_S_ENTERPRISE_GOV",
            "EXCHANGE_S_STANDARD_GOV",
            "EXCHANGE_S_DESKLESS_GOV");


    private final String userGuid;

    public ObtainUserHandler(String userGuid) {
        // Normalized once, so the cache key and the request path use the same value.
        this.userGuid = StringUtils.correctSpace(userGuid);
    }

    @Override
    protected UserRow doHandle() {
        // A cache hit returns at once, with no remote calls and no checks.
        UserRow userRow = getSessionFactory().peekCachedValue(userGuid);
        if (Objects.isNull(userRow)) {

            // assignedLicenses is selected because checkMailbox branches on it.
            GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "users", userGuid))
                .setParam("$select", String.join(",", "businessPhones", "displayName",
                    "givenName", "jobTitle", "mail", "mobilePhone", "officeLocation",
                    "preferredLanguage", "surname", "userPrincipalName", "id", "assignedLicenses"));

            User user = getSessionFactory().getGateFactory()
                .getUserGate().get(criteria);

            if (Objects.isNull(user)) {
                throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.getCode())
                    .setMessage("User by GUID \"%s\" not found.", userGuid)
                    .setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                    .build();
            }

            getSessionFactory().info("Received user \"{}\" => \"{}\"", user.getDisplayName(), user.getUserPrincipalName());

            JavaProtocolExtender.EntryType entryType = ProtobufUtil.getEntry(getSessionFactory());

            if (OUTLOOK_ENTRY_IDS.contains(entryType)) {
                // A principal name containing "#EXT#" is treated as a guest; a null name becomes
                // empty and passes.
                if (CommonUtils.valueOrEmpty(user.getUserPrincipalName()).contains("#EXT#")) {
                    throw CommonException.newBuilder()
                        .setMessage("Mailbox \"%s\" is guest account. Guest accounts are not supported for backup and recovery.",
                            user.getMail())
                        .setId(PrimaryProtocolExtender.ErrorCode.MAILBOX_GUEST_ACCOUNT.getCode())
                        .build();
                }
                checkMailbox(user);
            }
            userRow = ApplicationContextProvider.getConversionService().convert(user, UserRow.class);
            // Cached under both the class and the GUID; the GUID key is the one checked at the top
            // of doHandle.
            getSessionFactory().putCachedValue(userRow.getClass(), userRow);
            getSessionFactory().putCachedValue(userGuid, userRow);
        }
        return userRow;
    }

    private void checkMailbox(User user) {
        if (!CollectionUtils.isEmpty(user.getAssignedLicenses())) {
            // Licensed users: the licence details are fetched to see whether any Exchange plan is
            // actually provisioned.
            List<LicenseDetail> licenseDetails = getSessionFactory().getGateFactory()
                .getUserLicenseDetailGate()
                .list(Office365Util.createCriteriaV1(String.join("/", "users", user.getId(), "licenseDetails")));
            if (hasActiveExchangePlan(licenseDetails)) {
                return;
            }
            // The shared check runs only after the plan check fails, so users with an active plan
            // never need the mailbox settings permission.
            if (isSharedMailbox(user)) {
                return;
            }
            getSessionFactory().warn("Mailbox \"{}\" has no active Exchange Online plan. Service plans: {}",
                    user.getMail(), describeServicePlans(licenseDetails));
            // Licences exist but none grants an active Exchange plan; the plans are logged first
            // to show what was assigned.
            throw CommonException.newBuilder()
                    .setMessage("Mailbox \"%s\" is not licensed ICT47.", user.getMail())
                    .setId(PrimaryProtocolExtender.ErrorCode.MAILBOX_NOT_LICENSED_ICT47.getCode())
                    .build();
        }

        // A user without licences passes only as a shared mailbox; otherwise MAILBOX_NOT_LICENSED
        // is thrown.
        if (isSharedMailbox(user)) {
            return;
        }
        throw CommonException.newBuilder()
            .setMessage("Mailbox \"%s\" is not licensed.", user.getMail())
            .setId(PrimaryProtocolExtender.ErrorCode.MAILBOX_NOT_LICENSED.getCode())
            .build();
    }

    /**
     * Example: a plan EXCHANGE_S_STANDARD with status "Success" lowercases to "success" and
     * returns true, while the same plan with "PendingActivation" does not count. Null entries,
     * plan lists and names are skipped.
     */
    static boolean hasActiveExchangePlan(List<LicenseDetail> licenseDetails) {
        for (LicenseDetail licenseDetail : CommonUtils.valueOrEmpty(licenseDetails)) {
            if (Objects.isNull(licenseDetail)) {
                continue;
            }
            for (ServicePlanInfo servicePlan : CommonUtils.valueOrEmpty(licenseDetail.getServicePlans())) {
                if (Objects.isNull(servicePlan) || Objects.isNull(servicePlan.getServicePlanName())) {
                    continue;
                }
                if (EXCHANGE_MAILBOX_PLANS.contains(servicePlan.getServicePlanName())
                        && Objects.equals("success", CommonUtils.valueOrEmpty(servicePlan.getProvisioningStatus()).toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: sku E3 with plans A=Success and B=Disabled gives "E3[A=Success,B=Disabled]", and
     * licences are joined with "; ". A licence without plans gives "E3[]", and a null sku prints
     * as "null".
     */
    static String describeServicePlans(List<LicenseDetail> licenseDetails) {
        return CommonUtils.valueOrEmpty(licenseDetails)
                .stream()
                .filter(Objects::nonNull)
                .map(licenseDetail -> licenseDetail.getSkuPartNumber()
                        + CommonUtils.valueOrEmpty(licenseDetail.getServicePlans())
                                .stream()
                                .filter(Objects::nonNull)
                                .map(servicePlan -> servicePlan.getServicePlanName() + "=" + servicePlan.getProvisioningStatus())
                                .collect(Collectors.joining(",", "[", "]")))
                .collect(Collectors.joining("; "));
    }

    private boolean isSharedMailbox(User user) {
        // Checked before the request, so a client missing both permissions fails with
        // INSUFFICIENT_SCOPE instead of a failed call.
        if (!getSessionFactory().getGateFactory().getOAuth2Gate().hasPermission(
            "MailboxSettings.Read", "MailboxSettings.ReadWrite"
        )) {
            throw CommonException.newBuilder()
                .setMessage("The client doesn't have permission \"%s\" or \"%s\" to get mailbox settings.",
                    "MailboxSettings.Read", "MailboxSettings.ReadWrite")
                .setId(PrimaryProtocolExtender.ErrorCode.INSUFFICIENT_SCOPE.getCode())
                .build();
        }

        GateCriteria criteria = Office365Util.createCriteriaBeta(String.join("/", "users", user.getId(), "mailboxSettings"));

        ResponseEntity<MailboxSetting> responseEntity = getSessionFactory().getGateFactory()
            .getSystemGate()
            .get(criteria, new ParameterizedTypeReference<>() {
            });

        // Any status other than 200 fails, including other 2xx codes; the body is read only to get
        // the error code.
        if (!Objects.equals(responseEntity.getStatusCode(), HttpStatus.OK)) {
            MailboxSetting body = responseEntity.getBody();
            com.company.office365.outlook.gate.model.item.Error error = body != null ? body.getError() : null;
            String errorCode = error != null ? error.getCode() : null;

            // Only a 404 with MailboxNotEnabledForRESTAPI gets the dedicated error id; every other
            // failure gets a generic exception with the status.
            if (Objects.equals(HttpStatus.NOT_FOUND, responseEntity.getStatusCode()) &&
                "MailboxNotEnabledForRESTAPI".equals(errorCode)) {
                throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.MAILBOX_REST_API_NOT_ENABLED.getCode())
                    .setMessage("Rest API not yet supported")
                    .build();
            }


            throw CommonException.newBuilder()
                .setMessage("Failed to receive mailbox settings for \"%s\" => \"%s\"", user.getDisplayName(), responseEntity.getStatusCode())
                .build();
        }
        final MailboxSetting mailboxSetting = responseEntity.getBody();

        if (Objects.isNull(mailboxSetting)) {
            throw CommonException.newBuilder()
                .setMessage("Failed to read mailbox settings for \"%s\" => \"%s\"", user.getDisplayName(), responseEntity.getStatusCode())
                .build();
        }

        // A missing purpose defaults to UNKNOWN, so only an explicit SHARED returns true.
        return Objects.equals(UserPurposeType.SHARED, CommonUtils.valueOrDefault(mailboxSetting.getUserPurposeV2(), UserPurposeType.UNKNOWN));
    }
}
