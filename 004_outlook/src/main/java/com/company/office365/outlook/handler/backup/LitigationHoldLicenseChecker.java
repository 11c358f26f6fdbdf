/*
 * Reads a user's license details from the gate page by page, following each next link until it is
 * empty. It reports LICENSED as soon as a page holds a successfully provisioned plan from a fixed
 * set of Exchange plan names, UNLICENSED after the last page, and UNKNOWN on any failure. getPage
 * retries HTTP 500 responses, taking each Retry-After wait from one budget shared by every page of
 * a check, and waitBeforeRetry sleeps in slices between isAborted calls. Failures log a warning
 * through unableToDetermine, while interruptions restore the thread's interrupt flag and are
 * rethrown.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.data.GateCriteria;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.office365.outlook.gate.model.item.LicenseDetail;
import com.company.office365.outlook.gate.model.item.ServicePlanInfo;
import com.company.office365.util.Office365Util;
import com.company.product.util.Constants;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;

/**
 * Determines whether a mailbox owner holds a license with a successfully provisioned Exchange
 * service plan that includes Litigation Hold.
 */
public final class LitigationHoldLicenseChecker {

    /**
     * UNKNOWN means the pages could not all be read; the logged warning says the caller continues
     * with a folder check.
     */
    public enum Result {LICENSED, UNLICENSED, UNKNOWN}

    private static final String PROVISIONING_STATUS_SUCCESS = "success";
    /**
     * This is a total across every page and retry of one check call, not a per-page allowance;
     * each call starts a fresh budget.
     */
    private static final long RETRY_WAIT_BUDGET_MILLIS = Constants.MILLIS_IN_MINUTE;
    /**
     * Sets the longest sleep between isAborted calls while waiting for a retry.
     */
    private static final long RETRY_WAIT_SLICE_MILLIS = Constants.MILLIS_IN_SECOND;

    private static final ParameterizedTypeReference<ResponseBody<List<LicenseDetail>>> LICENSE_DETAILS_TYPE =
            new ParameterizedTypeReference<ResponseBody<List<LicenseDetail>>>() {};

    private LitigationHoldLicenseChecker() {}

    public static Result check(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow) {
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "users", userRow.getExternalId(),
                "licenseDetails"));

        try {
            // An AtomicLong serves as a mutable holder so that getPage's deductions carry over
            // from one page to the next.
            AtomicLong retryWaitBudgetMillis = new AtomicLong(RETRY_WAIT_BUDGET_MILLIS);
            // Stops a next link that points back to a visited page from looping forever: with
            // pages A, B, A, the third request ends the check as UNKNOWN.
            Set<String> requestedPages = new HashSet<>();
            ResponseBody<List<LicenseDetail>> responseBody;

            // Any path that leaves responseBody unassigned returns first, so the update expression
            // always reads the current page's body.
            for (String pageUrl = criteria.getUri(); StringUtils.notEmpty(pageUrl);
                 pageUrl = responseBody.getNextLink()) {
                if (!requestedPages.add(pageUrl)) {
                    return unableToDetermine(sessionFactory, userRow, "the next page link repeats");
                }

                // Reuses one criteria object, so each page overwrites the URI of the page before
                // it.
                criteria.setUri(pageUrl);

                ResponseEntity<ResponseBody<List<LicenseDetail>>> response = getPage(sessionFactory, criteria,
                        retryWaitBudgetMillis);
                if (Objects.isNull(response)) {
                    return unableToDetermine(sessionFactory, userRow, "no response");
                }
                // A 500 still present after the retries, including one whose Retry-After exceeded
                // the budget, ends here as UNKNOWN.
                if (!Objects.equals(response.getStatusCode(), HttpStatus.OK)) {
                    return unableToDetermine(sessionFactory, userRow, "HTTP " + response.getStatusCode());
                }

                responseBody = response.getBody();
                // A null body or a null value list gives UNKNOWN, but an empty list counts as a
                // page with no plans and paging goes on.
                List<LicenseDetail> licenseDetails = Objects.nonNull(responseBody) ? responseBody.getValues() : null;
                if (Objects.isNull(licenseDetails)) {
                    return unableToDetermine(sessionFactory, userRow, "the response has no license details");
                }

                // Once a match is found, later pages are not requested.
                if (hasEnabledLitigationHoldPlan(licenseDetails)) {
                    return Result.LICENSED;
                }
            }

            return Result.UNLICENSED;
        } catch (RuntimeException ex) {
            // Interruption is tested first so that a cancelled wait is never turned into UNKNOWN;
            // any other runtime failure uses its message as the reason.
            if (isInterruption(ex)) {
                Thread.currentThread().interrupt();

                throw ex;
            }

            return unableToDetermine(sessionFactory, userRow, ex.getMessage());
        }
    }

    /**
     * Calls the license gate, retrying on HTTP 500 for up to 20 attempts.
     *
     * <p>The time spent waiting for {@code Retry-After} delays is bounded by a budget shared
     * across all pages of one check; when a requested delay exceeds what is left, the last
     * response is returned without retrying.</p>
     */
    private static ResponseEntity<ResponseBody<List<LicenseDetail>>> getPage(OutlookSessionFactory<?, ?> sessionFactory,
                                                                             GateCriteria criteria,
                                                                             AtomicLong retryWaitBudgetMillis) {
        final int maxAttempts = 20;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            ResponseEntity<ResponseBody<List<LicenseDetail>>> response =
                    sessionFactory.getGateFactory().getUserLicenseDetailGate()
                            .get(criteria, LICENSE_DETAILS_TYPE);
            // A null response, a non-500 status or the final attempt returns at once without any
            // wait.
            if (Objects.isNull(response) || !isRetryable(response.getStatusCode()) || attempt == maxAttempts)
                return response;

            int retryAfterSeconds = RestUtil.getRetryAfter(response.getHeaders());
            // A negative Retry-After is clamped to zero, so the retry happens at once and nothing
            // is taken from the budget; a value of 3 gives 3000 ms.
            long waitMillis = TimeUnit.SECONDS.toMillis(Math.max(retryAfterSeconds, 0));
            // A wait equal to the budget left is still allowed; with 2000 ms left and Retry-After
            // 3, 3000 exceeds 2000, so the 500 is returned and the check reports UNKNOWN.
            if (waitMillis > retryWaitBudgetMillis.get()) {
                sessionFactory.info("Not retrying \"{}\": Retry-After {} s exceeds the {} ms left of the license " +
                        "read wait budget.", new Object[]{criteria.getUri(), retryAfterSeconds,
                        retryWaitBudgetMillis.get()});

                return response;
            }

            retryWaitBudgetMillis.addAndGet(-waitMillis);
            waitBeforeRetry(sessionFactory, waitMillis);
        }

        // Reachable only if maxAttempts were below one, because the last attempt always returns.
        throw new IllegalStateException("The license details retry loop completed without a response");
    }

    /**
     * Waits in short slices so operator cancellation is observed even when Microsoft asks for a
     * long {@code Retry-After} delay.
     */
    private static void waitBeforeRetry(OutlookSessionFactory<?, ?> sessionFactory, long waitMillis) {
        long remainingMillis = waitMillis;

        // The do-while runs at least once, so isAborted is called even for a zero wait, which
        // skips the sleep.
        do {
            sessionFactory.isAborted();

            // With a 1000 ms slice, a 2500 ms wait sleeps 1000, 1000 and then 500 ms, calling
            // isAborted before each slice.
            long sliceMillis = Math.min(remainingMillis, RETRY_WAIT_SLICE_MILLIS);
            if (sliceMillis > 0)
                ThreadUtils.sleep(sliceMillis, TimeUnit.MILLISECONDS, true, true);

            remainingMillis -= sliceMillis;
        } while (remainingMillis > 0);
    }

    private static boolean isInterruption(Throwable throwable) {
        // Counts as an interruption if the thread's flag is set or ThrowableUtils finds an
        // InterruptedException for the throwable.
        return Thread.currentThread().isInterrupted()
                || Objects.nonNull(ThrowableUtils.getTypifiedThrowable(throwable, InterruptedException.class));
    }

    private static boolean isRetryable(HttpStatusCode statusCode) {
        // Only 500 is retried; statuses such as 429 or 503 are returned at once and become
        // UNKNOWN.
        return Objects.equals(statusCode, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    private static Result unableToDetermine(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow,
                                            String reason) {
        // Preserve an explicit cancel; otherwise fall back to the folder check.
        sessionFactory.isAborted();
        // The reason comes from an exception message, which may be null, and is logged as it is.
        sessionFactory.warn("Unable to determine the Litigation Hold license for user \"{}\": {}; continuing " +
                "with the folder check.", new Object[]{userRow.getPrincipalName(), reason});

        return Result.UNKNOWN;
    }

    private static boolean hasEnabledLitigationHoldPlan(List<LicenseDetail> licenseDetails) {
        if (Objects.isNull(licenseDetails)) return false;

        for (LicenseDetail licenseDetail : licenseDetails) {
            // Null entries and entries without a plan list are skipped rather than treated as
            // failures.
            if (Objects.isNull(licenseDetail) || Objects.isNull(licenseDetail.getServicePlans())) continue;

            for (ServicePlanInfo servicePlan : licenseDetail.getServicePlans()) {
                if (Objects.isNull(servicePlan)) continue;

                boolean litigationHoldPlan = Objects.equals("EXCHANGE_S_ENTERPRISE",
                        servicePlan.getServicePlanName())
                        || Objects.equals("EXCHANGE_S_ENTERPRISE_GOV",
                        servicePlan.getServicePlanName())
                        || Objects.equals("EXCHANGE_S_ARCHIVE_ADDON",
                        servicePlan.getServicePlanName());

                // A plan counts only if its name matches and its provisioning status equals
                // success ignoring case; a null status fails equalsIgnoreCase.
                if (litigationHoldPlan && PROVISIONING_STATUS_SUCCESS.equalsIgnoreCase(servicePlan.getProvisioningStatus()))
                    return true;
            }
        }

        return false;
    }
}
