/*
 * Implements shared HTTP handling for Microsoft Graph REST gates that are typed by the response
 * model T, which each concrete subclass binds. The constructor resolves T into a single-item type
 * reference and a ResponseBody<List<T>> type reference. get, create, update, remove and the paging
 * loop in list pass these to the inherited exec methods, and listHolder and getHolder pass them to
 * batch builders in Office365Util. Requests that carry a mailbox key go through
 * GraphMailboxThrottle acquire and release. Every operation turns HTTP status codes into
 * CommonException ids and codes; list retries, shrinks $top or skips pages, and create retries up
 * to 20 times, waiting for Retry-After between attempts.
 */
package com.company.office365.outlook.gate;

import com.company.core.dao.model.data.BackupObjectType;
import com.company.core.data.GateCriteria;
import com.company.core.data.GrantType;
import com.company.core.data.SessionFactory;
import com.company.core.data.SimulatorSkippedItems;
import com.company.core.gate.AbstractGate;
import com.company.core.gate.IteratorGate;
import com.company.core.process.ProcessHolder;
import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.core.util.SessionUtil;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.gate.impl.BatchGateImpl;
import com.company.office365.outlook.gate.impl.MSGraphOAuth2GateImpl;
import com.company.office365.outlook.gate.impl.Office365IteratorGateImpl;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.process.MsRestBatch;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.company.util.reflection.GenericUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.ResolvableType;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;

/**
 * The base gate for one response model T; subclasses override the protected hooks
 * (retryOrHandleInternalError, updateUrlWithSkipParameter, needToRetryCreation, fillUpdateHeaders,
 * modifyUrlTopLimit) to adjust the retry and skip behaviour.
 */
@SuppressWarnings({"StaticMethodOnlyUsedInOneClass", "StaticMethodOnlyUsedInOneClass"})
public abstract class AbstractOffice365Gate<T extends BaseResponse> extends AbstractGate<SessionFactory<?, ?>>
    implements Office365Gate<T> {

  // Type reference for one deserialized T; used by obtain, create, update, remove and getHolder.
  private final ParameterizedTypeReference<T> singleTypeReference;
  // Type reference for one page of results, ResponseBody<List<T>>; the list loop and listHolder
  // deserialize pages with it.
  private final ParameterizedTypeReference<ResponseBody<List<T>>> listTypeReference;

  // Product types for which a 500 or timeout status, with CBT enabled and no stuck-CBT value
  // cached, fails the list call with NOT_SUPPORTED instead of retrying.
  private static final List<BackupObjectType> APPLICABLE_NOT_SUPPORTED = Stream.of(
      BackupObjectType.USER_MAILBOX,
      BackupObjectType.OTHER_MAILBOX
  ).collect(Collectors.toList());

  @SuppressWarnings({"unchecked", "rawtypes"})
  public AbstractOffice365Gate(SessionFactory<?, ?> sessionFactory) {
    super(sessionFactory);

    // Resolves the first type argument from the runtime subclass, so a subclass declared with
    // argument X yields the single reference X and the list reference ResponseBody<List<X>>.
    Type actualTypeArgument = GenericUtils.getActualTypeArgument(getClass(), 0);

    this.singleTypeReference = ParameterizedTypeReference.forType(actualTypeArgument);

    // Builds List<X> first and then wraps it, because the list reference has to describe the whole
    // page envelope and not a bare list.
    ResolvableType resolvableTypeList = ResolvableType.forClassWithGenerics(
        List.class, ResolvableType.forType(actualTypeArgument));

    resolvableTypeList = ResolvableType.forClassWithGenerics(ResponseBody.class, resolvableTypeList);

    actualTypeArgument = resolvableTypeList.getType();

    this.listTypeReference = ParameterizedTypeReference.forType(actualTypeArgument);
  }

  @Override
  public final IteratorGate<T> bind(GateCriteria criteria) {
    // Each binding gets a fresh iterator that holds this gate and the criteria and calls back into
    // it.
    return new Office365IteratorGateImpl<>(criteria, this);
  }

  @Override
  public <R> BatchGate<R> batch(GateCriteria criteria) {
    return new BatchGateImpl<>(criteria, getSessionFactory());
  }

  @Override
  public void update(GateCriteria criteria) {
    // Headers are filled before the method and upload flag are set; subclasses may override
    // fillUpdateHeaders to send something other than JSON.
    fillUpdateHeaders(criteria);

    criteria.setHttpMethod(HttpMethod.PATCH).setUpload(true);

    ResponseEntity<T> responseEntity = bodyExec(criteria, singleTypeReference);

    HttpStatusCode statusCode = responseEntity.getStatusCode();

    // 200 and 204 are the only results that count as success; every other status ends in an
    // exception.
    if (statusCode == HttpStatus.NO_CONTENT || statusCode == HttpStatus.OK) {
      return;
    }

    // 413 is checked before the body is read, so an oversized payload maps to LARGE_PAYLOAD even
    // when no error body came back.
    if (statusCode == HttpStatus.CONTENT_TOO_LARGE) {
      throw CommonException.newBuilder()
          .setId(ErrorCode.INCOMPLETE_RECOVERY.getCode())
          .setCode(ExceptionCode.LARGE_PAYLOAD)
          .build();
    }

    getSessionFactory().info("Failed to update resource: \"{}\"", criteria.getUri());

    T body = responseEntity.getBody();

    // A missing error object is replaced by an empty Error, so the messages below print null code
    // and message rather than failing.
    com.company.office365.outlook.gate.model.item.Error error = CommonUtils
        .valueOrDefault(Objects.nonNull(body) ? body.getError() : null,
            com.company.office365.outlook.gate.model.item.Error::new);

    String msgErrorFormat = "[%s] %s - %s";

    if (statusCode == HttpStatus.TOO_MANY_REQUESTS) {
      throw CommonException.newBuilder()
          .setId(ErrorCode.MS_GRAPH_TOO_MANY_REQUESTS.getCode())
          .setMessage(msgErrorFormat,
              responseEntity.getStatusCode(), error.getCode(), error.getMessage())
          .build();
    }

    if (statusCode == HttpStatus.INTERNAL_SERVER_ERROR) {
      throw CommonException.newBuilder()
          .setId(ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.getCode())
          .setMessage(msgErrorFormat,
              responseEntity.getStatusCode(), error.getCode(), error.getMessage())
          .build();
    }

    if (statusCode == HttpStatus.SERVICE_UNAVAILABLE) {
      throw CommonException.newBuilder()
          .setId(ErrorCode.MS_GRAPH_SERVICE_UNAVAILABLE.getCode())
          .setMessage(msgErrorFormat,
              responseEntity.getStatusCode(), error.getCode(), error.getMessage())
          .build();
    }

    // The fallback for all other statuses uses the GENERIC id; the Graph error code "20149" also
    // sets the INVALID_CONTENT exception code.
    CommonException.Builder builder = CommonException.newBuilder();

    if (Objects.equals(error.getCode(), "20149")) {
      builder.setCode(ExceptionCode.INVALID_CONTENT);
    }

    throw builder
        .setId(ErrorCode.GENERIC.getCode())
        .setMessage("[%s] %s - %s",
            responseEntity.getStatusCode(), error.getCode(), error.getMessage())
        .build();
  }

  protected void fillUpdateHeaders(GateCriteria criteria) {
    criteria
        .setHeader(HttpHeaders.ACCEPT_CHARSET, StandardCharsets.UTF_8.displayName())
        .setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
        .setHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<T>>> listHolder(
      GateCriteria criteria, Consumer<ResponseBody<List<T>>> callback,
      Consumer<SkipItem> callbackSkip) {

    // With no grant type set on the criteria, client credentials are used to look up the OAuth
    // properties.
    GrantType grantType = criteria.getGrantType();

    if (Objects.isNull(grantType)) {
      grantType = GrantType.CLIENT_CREDENTIALS;
    }

    MultiValueMap<String, String> properties = MSGraphOAuth2GateImpl
        .getProperties(criteria.getResource(),
            grantType,
            getSessionFactory(),
            SessionUtil.getPropertyPrefix(getSessionFactory())
        );

    // The hash of the OAuth property map selects the batch in Office365Util, so requests that
    // share the same credentials and resource can share one batch.
    int hash = properties.hashCode();

    MsRestBatch msRestBatch = Office365Util.getMultiBatch(
        getSingleTypeReference(),
        getListTypeReference(),
        hash,
        getSessionFactory().getGateFactory().getOAuth2Gate(),
        criteria
    );

    // The throttle permit is released here only when handle throws; after a normal return it is
    // still held when this method exits.
    boolean permitAcquired = false;

    if (Objects.nonNull(criteria.getMailboxKey())) {
      GraphMailboxThrottle.acquire(getSessionFactory(), criteria.getMailboxKey());
      permitAcquired = true;
    }

    Pair<GateCriteria, SessionFactory> pair = Pair.of(criteria, getSessionFactory());

    try {
      return msRestBatch.handle(pair);
    } catch (RuntimeException ex) {
      if (permitAcquired) {
        GraphMailboxThrottle.release(criteria.getMailboxKey());
      }

      throw ex;
    }
  }

  @Override
  public List<T> list(GateCriteria criteria) {
    // With no callback, the list loop returns on the first successful page, so this returns only
    // that page's values and does not follow nextLink. A null result, from an empty starting URI,
    // gives an empty list.
    ResponseBody<List<T>> responseBody = list(criteria, null, null);
    if (Objects.isNull(responseBody)) {
      return Collections.emptyList();
    } else {
      return responseBody.getValues();
    }
  }

  // Pages through url and nextLink until nextLink is empty. With a callback, each page is passed
  // to it and null is returned at the end. Without a callback, the first successful page is
  // returned. attempts counts consecutive failed tries on the current URL, hasInternalError marks
  // that the previous response was a 500, and reportedSkipUrl stops one URL from being reported as
  // skipped twice.
  @Override
  public ResponseBody<List<T>> list(GateCriteria criteria,
      Consumer<ResponseBody<List<T>>> callback,
      Consumer<SkipItem> callbackSkip) {

    String url = criteria.getUri();
    int attempts = 0;
    boolean hasInternalError = false;
    String reportedSkipUrl = null;

    while (StringUtils.notEmpty(url)) {
      // Headers are reapplied on every pass because the URI changes with each page, retry or skip.
      criteria
          .setUri(url)
          .setHeader(HttpHeaders.ACCEPT_CHARSET, StandardCharsets.UTF_8.displayName())
          .setHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);

      ResponseEntity<ResponseBody<List<T>>> response;
      try {
        response = headerExec(criteria, listTypeReference, false);
      } catch (CommonException ex) {
        // A parse failure of the response is treated as a 503, so it goes through the same
        // top-shrinking and retry path as a real outage.
        if (Objects.equals(ex.getCode(), ExceptionCode.PARSE)) {
          response = new ResponseEntity<>(HttpStatus.SERVICE_UNAVAILABLE);
        } else {
          throw ex;
        }
      }

      HttpStatus statusCode = (HttpStatus) response.getStatusCode();

      // When the session is set to simulate a stuck CBT and no stuck value is cached yet, the
      // response is replaced by a 503; for mailbox product types this then reaches the
      // NOT_SUPPORTED branch of that case.
      if (ProtobufUtil.isCbtEnabled(getSessionFactory())
          && SessionUtil.shouldStuckCbt(getSessionFactory())
          && Objects.isNull(getSessionFactory().peekCachedValue(SessionUtil.getCbtStuckKey()))) {
        statusCode = HttpStatus.SERVICE_UNAVAILABLE;
      } else if (SessionUtil.isSkippedItemsSimulator(getSessionFactory())
          && Objects.nonNull(getSessionFactory()
          .getCalculatingDetailedInfo()
          .getFinished())) {
        // In the skipped-items simulator, each flag produces one forced failure for the matching
        // gate type and is then cleared. attempts is set to 20, so the next "attempts++ >= 20"
        // check succeeds at once and the item is skipped without the usual wait cycle.
        SimulatorSkippedItems simulatorSkippedItems =
            getSessionFactory().peekCachedValue(SimulatorSkippedItems.class);

        if (this instanceof MessageGate
            && simulatorSkippedItems.isCorruptedMessage()) {
          statusCode = HttpStatus.REQUEST_TIMEOUT;
          attempts = 20;
          url = Office365Util.modifyUrlTopLimit(url, 1);
          simulatorSkippedItems.setCorruptedMessage(false);
        } else if (this instanceof MessageGate
            && simulatorSkippedItems.isNotFoundMessage()) {
          statusCode = HttpStatus.NOT_FOUND;
          attempts = 20;
          simulatorSkippedItems.setNotFoundMessage(false);
        } else if (this instanceof CalendarGate
            && simulatorSkippedItems.isCorruptedCalendar()) {
          statusCode = HttpStatus.REQUEST_TIMEOUT;
          attempts = 20;
          url = Office365Util.modifyUrlTopLimit(url, 1);
          simulatorSkippedItems.setCorruptedCalendar(false);
        } else if (this instanceof CalendarGate
            && simulatorSkippedItems.isNotFoundCalendar()) {
          statusCode = HttpStatus.NOT_FOUND;
          attempts = 20;
          simulatorSkippedItems.setNotFoundCalendar(false);
        } else if (this instanceof ContactGate
            && simulatorSkippedItems.isCorruptedContact()) {
          statusCode = HttpStatus.REQUEST_TIMEOUT;
          attempts = 20;
          url = Office365Util.modifyUrlTopLimit(url, 1);
          simulatorSkippedItems.setCorruptedContact(false);
        } else if (this instanceof ContactGate
            && simulatorSkippedItems.isNotFoundContact()) {
          statusCode = HttpStatus.NOT_FOUND;
          attempts = 20;
          simulatorSkippedItems.setNotFoundContact(false);
        } else if (this instanceof AttachmentGate
            && simulatorSkippedItems.isCorruptedAttachment()) {
          statusCode = HttpStatus.REQUEST_TIMEOUT;
          attempts = 20;
          url = Office365Util.modifyUrlTopLimit(url, 1);
          simulatorSkippedItems.setCorruptedAttachment(false);
        } else if (this instanceof AttachmentGate
            && simulatorSkippedItems.isNotFoundAttachment()) {
          statusCode = HttpStatus.NOT_FOUND;
          attempts = 20;
          simulatorSkippedItems.setNotFoundAttachment(false);
        }
      }

      final String msgDefaultErrorFormat = "Url: \"%s\", status: \"%s\", code: \"%s\", "
          + "message: \"%s\"";

      // Limit on consecutive unchanged timeout or 404 responses; because the check is attempts++
      // >= 20 from 0, the 21st such response is the one that skips.
      final int waitingCycleAttempts = 20;

      switch (statusCode) {
        case OK:
          // A good page clears both the retry count and the 500 marker, so later failures start
          // fresh.
          hasInternalError = false;
          attempts = 0;
          ResponseBody<List<T>> responseBody = response.getBody();
          url = Objects.nonNull(responseBody) ? responseBody.getNextLink() : null;

          // Restores the requested $top after an earlier failure shrank it. If the criteria ask
          // for $top=100 and nextLink carries $top=1, the next URL is rewritten to $top=100, and
          // the body's nextLink is updated so the caller sees the same URL.
          if (StringUtils.notEmpty(criteria.getParam("$top"))
              && StringUtils.notEmpty(url)) {
            final String currentTopValue = Office365Util.getUrlParamValue(url, "$top");

            if (!Objects.equals(criteria.getParam("$top"), currentTopValue)) {
              url = Office365Util.modifyUrlTopLimit(url, criteria.getIntParam("$top"));

              getSessionFactory().info("Restore URL from \"{}\" to \"{}\"",
                  Objects.nonNull(responseBody) ? responseBody.getNextLink() : null, url);

              if (Objects.nonNull(responseBody)) {
                responseBody.setNextLink(url);
              }
            }
          }

          if (Objects.isNull(callback)) {
            return responseBody;
          }

          callback.accept(responseBody);

          break;
        case INTERNAL_SERVER_ERROR:
          // Same guard as in the timeout case: mailbox products with CBT enabled and no stuck
          // value cached fail with NOT_SUPPORTED instead of retrying.
          if (APPLICABLE_NOT_SUPPORTED.contains(RepositoryUtil.getProductType(getSessionFactory()))
              && ProtobufUtil.isCbtEnabled(getSessionFactory())
              && Objects.isNull(getSessionFactory().peekCachedValue(SessionUtil.getCbtStuckKey()))
          ) {
            throw CommonException
                .newBuilder()
                .setCode(ExceptionCode.NOT_SUPPORTED)
                .build();
          }

          // The count before increment goes to the hook; a subclass that returns true makes the
          // loop retry the same URL unchanged. The default always returns false.
          if (retryOrHandleInternalError(attempts++)) {
            break;
          }

          com.company.office365.outlook.gate.model.item.Error err;

          // A body of another type causes a ClassCastException; it is ignored and the same URL is
          // retried on the next pass.
          try {
            err = Objects.nonNull(response.getBody()) ? response.getBody().getError() : null;
          } catch (ClassCastException ex) {
            CommonException.ignore(ex);
            break;
          }

          if (Objects.isNull(err)) {
            err = new com.company.office365.outlook.gate.model.item.Error();
          }

          getSessionFactory()
              .warn("500 UNABLE TO RECEIVE DATA BY URL: \"{}\" ERROR: \"{} - {}\"",
                  url,
                  err.getCode(), err.getMessage());

          String tempUrl;

          // The first 500 on a URL shrinks $top (to 1, since err is never null here). A second 500
          // in a row reports the URL as skipped once and moves past it with the skip parameter.
          if (hasInternalError) {
            if (!Objects.equals(reportedSkipUrl, url)) {
              reportSkip(url, statusCode, callbackSkip);
              reportedSkipUrl = url;
            }

            tempUrl = updateUrlWithSkipParameter(url, err);

            getSessionFactory().warn("SKIP DATA \"{}\" to \"{}\"", url, tempUrl);
          } else {
            tempUrl = modifyUrlTopLimit(url, err);
          }

          url = tempUrl;
          hasInternalError = true;

          break;
        case REQUEST_TIMEOUT:
        case GATEWAY_TIMEOUT:
        case SERVICE_UNAVAILABLE:
          // With fail-fast set on the criteria, a 504 stops the listing with a detailed TIMEOUT
          // exception and is not retried.
          if (Objects.equals(statusCode, HttpStatus.GATEWAY_TIMEOUT)
              && criteria.isFailFastOnGatewayTimeout()) {
            throw gatewayTimeout(criteria, response);
          }

          if (APPLICABLE_NOT_SUPPORTED.contains(RepositoryUtil.getProductType(getSessionFactory()))
              && ProtobufUtil.isCbtEnabled(getSessionFactory())
              && Objects.isNull(getSessionFactory().peekCachedValue(SessionUtil.getCbtStuckKey()))
          ) {
            throw CommonException
                .newBuilder()
                .setCode(ExceptionCode.NOT_SUPPORTED)
                .build();
          }

          // Each timeout first tries to shrink $top. Only when the URL comes back unchanged does
          // the wait counter grow, and after 20 such tries the URL is reported and skipped.
          // attempts is not reset after the skip, so later unchanged timeouts skip at once until a
          // 200 arrives.
          String tempTopUrl = modifyUrlTopLimit(url, null);

          if (Objects.equals(tempTopUrl, url)) {
            if (attempts++ >= waitingCycleAttempts) {
              if (!Objects.equals(reportedSkipUrl, url)) {
                reportSkip(url, statusCode, callbackSkip);
                reportedSkipUrl = url;
              }

              tempTopUrl = updateUrlWithSkipParameter(tempTopUrl, null);
            }
          }

          getSessionFactory()
              .info("Received {}, change URL \"{}\" to \"{}\"", statusCode, url, tempTopUrl);

          url = tempTopUrl;

          // Waits the server's Retry-After seconds before the next pass, which uses the possibly
          // rewritten URL.
          int retryAfter = RestUtil.getRetryAfter(response.getHeaders());

          ThreadUtils.sleep(TimeUnit.SECONDS.toMillis(retryAfter));

          break;
        case NOT_FOUND:
          final BaseResponse baseResponse = response.getBody();

          final com.company.office365.outlook.gate.model.item.Error error =
              Objects.nonNull(baseResponse) ? baseResponse.getError() : null;

          final String errorCode = Objects.nonNull(error) ? error.getCode() : null;

          // A mailbox without REST access cannot be read, so this 404 fails immediately and is not
          // retried.
          if ("MailboxNotEnabledForRESTAPI".equals(errorCode)) {
            final String errorMessage = Objects.nonNull(error) ? error.getMessage() : null;

            throw CommonException
                .newBuilder()
                .setId(ErrorCode.MAILBOX_REST_API_NOT_ENABLED.getCode())
                .setMessage(errorMessage)
                .build();
          }

          // A missing sync folder, or the 21st consecutive 404, notifies the skip callback and
          // ends paging by returning the 404 body, which may be null. Other 404s wait one second
          // and retry the same URL.
          if ("ErrorSyncFolderNotFound".equals(errorCode)
              || attempts++ >= waitingCycleAttempts) {
            if (Objects.nonNull(callbackSkip)) {
              try {
                // Exceptions from the skip callback are swallowed so that a failing listener does
                // not abort the listing.
                callbackSkip.accept(new SkipItem(url, statusCode));
              } catch (Throwable th) {
                CommonException.ignore(th);
              }
            }

            return response.getBody();
          } else {
            ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
          }

          break;
        case GONE:
          // 410 is never retried; the caller gets RESOURCE_GONE.
          throw CommonException
              .newBuilder()
              .setCode(ExceptionCode.RESOURCE_GONE)
              .build();
        case PAYMENT_REQUIRED:
          BaseResponse body = response.getBody();
          com.company.office365.outlook.gate.model.item.Error bodyError =
              Objects.nonNull(body) ? body.getError() : null;

          // The Graph message is used when present; otherwise a fixed text is used.
          String errorMessage = bodyError != null
              ? bodyError.getMessage() : "PaymentRequired error";

          throw CommonException.newBuilder()
              .setCode(ExceptionCode.INSUFFICIENT_PERMISSIONS)
              .setId(ErrorCode.MS_GRAPH_PAYMENT_REQUIRED.getCode())
              .setMessage(errorMessage)
              .build();
        case TOO_MANY_REQUESTS:
            // 429 is not retried in this loop; it is thrown with the URL, status and Graph error,
            // under the MS_GRAPH_TOO_MANY_REQUESTS id.
            BaseResponse throttledBody = response.getBody();

            final com.company.office365.outlook.gate.model.item.Error errorModel =
                Objects.nonNull(throttledBody) ? throttledBody.getError() : null;

            final String errorModelCode = Objects.nonNull(errorModel)
                ? errorModel.getCode() : null;

            throw CommonException
                .newBuilder()
                .setId(ErrorCode.MS_GRAPH_TOO_MANY_REQUESTS.getCode())
                .setMessage(msgDefaultErrorFormat,
                    url, statusCode, errorModelCode,
                    Objects.nonNull(errorModel) ? errorModel.getMessage() : null)
                .setCode(ExceptionCode.DEFAULT)
                .build();
        default:
          // All other statuses throw DEFAULT, and known Graph error codes pick a more specific
          // exception id.
          BaseResponse failureBody = response.getBody();
          com.company.office365.outlook.gate.model.item.Error failureError =
              Objects.nonNull(failureBody) ? failureBody.getError() : null;

          final String failureErrorCode = Objects.nonNull(failureError) ? failureError.getCode() : null;
          final CommonException.Builder builder = CommonException
              .newBuilder()
              .setMessage(msgDefaultErrorFormat,
                  url, statusCode, failureErrorCode,
                  Objects.nonNull(failureError) ? failureError.getMessage() : null)
              .setCode(ExceptionCode.DEFAULT);

          if ("MailboxNotEnabledForRESTAPI".equals(failureErrorCode)) {
            builder.setId(ErrorCode.MAILBOX_REST_API_NOT_ENABLED.getCode());
          } else if ("ResourceNotFound".equals(failureErrorCode)) {
            builder.setId(ErrorCode.RESOURCE_NOT_FOUND.getCode());
          } else if ("ErrorItemNotFound".equals(failureErrorCode)) {
            builder.setId(ErrorCode.ITEM_NOT_FOUND.getCode());
          }

          if (Objects.equals(HttpStatus.TOO_MANY_REQUESTS, statusCode)) {
            builder.setCode(ExceptionCode.THROTTLING);
          }

          throw builder.build();
      }
    }

    // Reached only when the starting URI was empty or paging ran out of nextLinks while a callback
    // consumed every page.
    return null;
  }

  // Extension point for 500 handling; it gets the number of earlier consecutive tries, and
  // returning true retries the same URL without shrinking or skipping.
  @SuppressWarnings("unused")
  protected boolean retryOrHandleInternalError(int attempt) {
    return false;
  }

  // Builds the exception but does not throw it; the caller throws. The URI is passed through
  // maskStateTokens before being written into the message, and the Graph request id, client
  // request id, date and diagnostic headers are added.
  @SuppressWarnings("TooBroadScope")
  static CommonException gatewayTimeout(
      GateCriteria criteria,
      ResponseEntity<?> response) {

    final Object body = response.getBody();

    com.company.office365.outlook.gate.model.item.Error error =
        body instanceof BaseResponse baseResponse ? baseResponse.getError() : null;

    // A streamed body is closed quietly so the connection is freed even though its content is
    // discarded.
    if (body instanceof InputStream stream) {
      ThrowableUtils.silentlyContinue(stream::close, null);
    }

    HttpHeaders headers = response.getHeaders();

    String details = String
        .format("Url: \"%s\", status: \"%s\", code: \"%s\", message: \"%s\", "
                + "request-id: \"%s\", client-request-id: \"%s\", date: \"%s\", x-ms-ags-diagnostic: "
                + "\"%s\"", Office365Util.maskStateTokens(criteria.getUri()),
            response.getStatusCode(),
            Objects.nonNull(error) ? error.getCode() : null,
            Objects.nonNull(error) ? error.getMessage() : null,
            headers.getFirst("request-id"),
            criteria.getHeaders().getFirst("client-request-id"),
            headers.getFirst(HttpHeaders.DATE),
            headers.getFirst("x-ms-ags-diagnostic"));

    return CommonException
        .newBuilder()
        .setId(ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.getCode())
        .setCode(ExceptionCode.TIMEOUT)
        .setMessage("%s", details)
        .build();
  }

  // The default ignores the error and only increments the URL's skip parameter; subclasses can use
  // the error to pick a different resume point.
  protected String updateUrlWithSkipParameter(String url,
      com.company.office365.outlook.gate.model.item.Error error) {
    return Office365Util.urlIncrementSkip(url);
  }

  // Sends the skipped URL to the callback when one is given, ignoring its exceptions; without a
  // callback it records a session warning with the URL.
  private void reportSkip(String url,
      HttpStatus statusCode,
      Consumer<SkipItem> callbackSkip) {

    if (Objects.nonNull(callbackSkip)) {
      try {
        callbackSkip.accept(new SkipItem(url, statusCode));
      } catch (Throwable th) {
        CommonException.ignore(th);
      }
    } else {
      getSessionFactory().addWarning(NotificationService.ID.error276, url);
    }
  }

  // A known error forces $top to 1. With no error, the choice of the new limit is left to
  // Office365Util. The list loop compares the result with the input to tell whether any shrinking
  // happened.
  @SuppressWarnings({"em.universal.number"})
  protected String modifyUrlTopLimit(
      String url,
      com.company.office365.outlook.gate.model.item.Error error) {
    String tempUrl;

    if (Objects.nonNull(error)) {
      tempUrl = Office365Util.modifyUrlTopLimit(url, 1);
    } else {
      tempUrl = Office365Util.modifyUrlTopLimit(url, null);
    }

    getSessionFactory().warn("MODIFY \"TOP\" DATA \"{}\" to \"{}\"", url, tempUrl);

    return tempUrl;
  }

  @Override
  public T obtain(GateCriteria criteria) {
    // Goes through get with retry on 503 enabled, so mailbox throttling and default headers apply
    // too.
    return get(criteria, singleTypeReference).getBody();
  }

  @Override
  public ProcessHolder<Pair<GateCriteria, SessionFactory>, T> getHolder(GateCriteria criteria) {

    // Mirrors listHolder but builds a single-item batch. Here too the throttle permit is released
    // only when handle throws.
    GrantType grantType = criteria.getGrantType();

    if (Objects.isNull(grantType)) {
      grantType = GrantType.CLIENT_CREDENTIALS;
    }

    MultiValueMap<String, String> properties = MSGraphOAuth2GateImpl
        .getProperties(criteria.getResource(),
            grantType,
            getSessionFactory(),
            SessionUtil.getPropertyPrefix(getSessionFactory())
        );

    int hash = properties.hashCode();

    MsRestBatch<T> msRestBatch = Office365Util.getSingleBatch(
        getSingleTypeReference(),
        hash,
        getSessionFactory().getGateFactory().getOAuth2Gate(),
        criteria
    );

    boolean permitAcquired = false;

    if (Objects.nonNull(criteria.getMailboxKey())) {
      GraphMailboxThrottle.acquire(getSessionFactory(), criteria.getMailboxKey());
      permitAcquired = true;
    }

    try {
      return msRestBatch.handle(Pair.of(criteria, getSessionFactory()));
    } catch (RuntimeException ex) {
      if (permitAcquired) {
        GraphMailboxThrottle.release(criteria.getMailboxKey());
      }

      throw ex;
    }
  }

  @SuppressWarnings("CyclicClassDependency")
  @Override
  public <E> ResponseEntity<E> get(GateCriteria criteria,
      ParameterizedTypeReference<E> typeReference) {
    // Defaults to retrying on 503 inside the exec layer.
    return get(criteria, typeReference, true);
  }

  @Override
  public <E> ResponseEntity<E> get(GateCriteria criteria,
      ParameterizedTypeReference<E> typeReference, boolean retryIfServiceUnavailable) {

    // Charset and Accept are only defaulted when absent, so values set by the caller win.
    if (!criteria.getHeaders().containsKey(HttpHeaders.ACCEPT_CHARSET)) {
      criteria.setHeader(HttpHeaders.ACCEPT_CHARSET, StandardCharsets.UTF_8.displayName());
    }

    if (!criteria.getHeaders().containsKey(HttpHeaders.ACCEPT)) {
      criteria.setHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);
    }

    // The permit is held only for the one exec call and always released in finally, unlike the
    // holder methods.
    if (Objects.nonNull(criteria.getMailboxKey())) {
      GraphMailboxThrottle.acquire(getSessionFactory(), criteria.getMailboxKey());
      try {
        return headerExec(criteria, typeReference, retryIfServiceUnavailable);
      } finally {
        GraphMailboxThrottle.release(criteria.getMailboxKey());
      }
    }

    return headerExec(criteria, typeReference, retryIfServiceUnavailable);
  }

  @Override
  public T create(GateCriteria criteria) {
    return create(criteria, singleTypeReference);
  }

  @SuppressWarnings("checkstyle:LambdaBodyLength")
  protected <R extends BaseResponse> R create(
      GateCriteria criteria,
      ParameterizedTypeReference<R> parameterizedTypeReference
  ) {
    // A caller-set Content-Type, for example for raw uploads, is kept; Accept, charset, POST and
    // the upload flag are always overwritten.
    Set<String> headerKeys = criteria.getHeaders().keySet();

    if (!headerKeys.contains(HttpHeaders.CONTENT_TYPE)) {
      criteria.setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
    }

    criteria.setHeader(HttpHeaders.ACCEPT_CHARSET, StandardCharsets.UTF_8.displayName())
        .setHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
        .setHttpMethod(HttpMethod.POST)
        .setUpload(true);

    int attempts = 0;

    ResponseEntity<R> responseEntity;
    int errorId;
    com.company.office365.outlook.gate.model.item.Error error;
    ExceptionCode code;

    // Each pass sends the POST again; errorId is reset to GENERIC before the status switch.
    while (true) {
      responseEntity = bodyExec(criteria, parameterizedTypeReference);

      R body = responseEntity.getBody();

      error = CommonUtils.valueOrDefault(Objects.nonNull(body)
          ? body.getError() : null, com.company.office365.outlook.gate.model.item.Error::new);

      getSessionFactory()
          .info("Error status code: {}, code: \"{}\" message: \"{}\"",
              responseEntity.getStatusCode(), error.getCode(), error.getMessage());

      errorId = ErrorCode.GENERIC.getCode();

      // The error statuses fall through on purpose: a 400 without a max-number message drops into
      // the 429, 500 and 503 blocks, and only the block that matches the actual status changes
      // errorId. A 429 ends with MS_GRAPH_TOO_MANY_REQUESTS, while a 400 or an unlisted status
      // keeps GENERIC.
      switch (responseEntity.getStatusCode()) {
        case HttpStatus.CREATED:
        case HttpStatus.OK:
        case HttpStatus.NO_CONTENT:
          return body;
        case HttpStatus.CONTENT_TOO_LARGE:
          throw CommonException.newBuilder()
              .setId(ErrorCode.GENERIC.getCode())
              .setCode(ExceptionCode.LARGE_PAYLOAD)
              .setMessage("[%s] %s - %s",
                  responseEntity.getStatusCode(), error.getCode(), error.getMessage())
              .build();
        case HttpStatus.BAD_REQUEST:
          // Only a 400 whose message contains a maximum number fails at once as OVER_LIMIT_ITEM;
          // other 400s go on to the retry logic below.
          if (Objects.nonNull(error.getMessage())
              && CommonUtils.isContainingMaxNumber(error.getMessage())) {
            throw CommonException.newBuilder()
                .setId(ErrorCode.OVER_LIMIT_ITEM.getCode())
                .setCode(ExceptionCode.BAD_UPLOAD_REQUEST)
                .setMessage("[%s] %s - %s",
                    responseEntity.getStatusCode(), error.getCode(), error.getMessage())
                .build();
          }
        case HttpStatus.TOO_MANY_REQUESTS:
          if (responseEntity.getStatusCode() == HttpStatus.TOO_MANY_REQUESTS
              && errorId == ErrorCode.GENERIC.getCode()) {
            errorId = ErrorCode.MS_GRAPH_TOO_MANY_REQUESTS.getCode();
          }
        case HttpStatus.INTERNAL_SERVER_ERROR:
          if (responseEntity.getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR
              && errorId == ErrorCode.GENERIC.getCode()) {
            errorId = ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.getCode();
          }
        case HttpStatus.SERVICE_UNAVAILABLE:
          if (responseEntity.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE
              && errorId == ErrorCode.GENERIC.getCode()) {
            errorId = ErrorCode.MS_GRAPH_SERVICE_UNAVAILABLE.getCode();
          }

          break;
        default:
      }

      error = CommonUtils.valueOrDefault(Objects.nonNull(body)
          ? body.getError() : null, com.company.office365.outlook.gate.model.item.Error::new);
      // Decides whether to stop. A too-small attachment, an invalid list template, or a 409 on a
      // SharePoint product stops at once. Otherwise the loop stops when needToRetryCreation is
      // false (code DEFAULT) or after 20 retries; with the default hook that means the 21st failed
      // response.
      code = ExceptionCode.RETRY_REACHED;

      if (Objects.equals("ErrorAttachmentSizeShouldNotBeLessThanMinimumSize", error.getCode())) {
        code = ExceptionCode.SMALL_SIZE;
        break;
      } else if (Objects.equals("Invalid list template.", error.getMessage())) {
        code = ExceptionCode.INVALID_LIST_TEMPLATE;
        break;
      } else if (responseEntity.getStatusCode() == HttpStatus.CONFLICT
          && (RepositoryUtil.getProductType(getSessionFactory())
          .equals(BackupObjectType.SHARE_POINT_PERSONAL_SITE)
          || RepositoryUtil.getProductType(getSessionFactory())
          .equals(BackupObjectType.SHARE_POINT_NON_PERSONAL_SITE)
          || RepositoryUtil.getProductType(getSessionFactory())
          .equals(BackupObjectType.SHARE_POINT_GROUP_SITE)
      )
      ) {
        code = ExceptionCode.RETRY_REACHED;
        break;
      } else if (!needToRetryCreation(responseEntity.getStatusCode(), error.getCode())
          || attempts++ >= 20) {

        if (!needToRetryCreation(responseEntity.getStatusCode(), error.getCode())) {
          code = ExceptionCode.DEFAULT;
        } else if (Objects.equals("ErrorInvalidGroup", error.getCode())) {
          code = ExceptionCode.INVALID_GROUP;
        }

        break;
      }

      // Waits Retry-After seconds from the failed response before posting again.
      ThreadUtils.sleep(RestUtil.getRetryAfter(responseEntity
          .getHeaders()), TimeUnit.SECONDS);
    }

    getSessionFactory().info("Failed to create resource: \"{}\"", criteria.getUri());

    // The thrown exception carries the errorId and error from the last response.
    throw CommonException.newBuilder()
        .setId(errorId)
        .setCode(code)
        .setMessage("[%s] %s - %s",
            responseEntity.getStatusCode(), error.getCode(), error.getMessage())
        .build();
  }

  // Hook for create's retry loop; the default retries any unsuccessful status until the 20-retry
  // limit, and subclasses return false to fail immediately with DEFAULT.
  protected boolean needToRetryCreation(HttpStatusCode statusCode, String errorCode) {
    return true;
  }

  @Override
  public boolean remove(GateCriteria criteria) {
    criteria.setHttpMethod(HttpMethod.DELETE);

    ResponseEntity<? extends BaseResponse> responseEntity = headerExec(criteria,
        singleTypeReference);

    final String msgErrorFormat = "%s, code: \"%s\", message: \"%s\"";
    switch (responseEntity.getStatusCode()) {
      // A 404 counts as removed, so deleting a resource that is already gone succeeds; no status
      // returns false.
      case HttpStatus.NO_CONTENT, HttpStatus.NOT_FOUND -> {
        return true;
      }
      case HttpStatus.TOO_MANY_REQUESTS -> {
        final BaseResponse baseResponse = responseEntity.getBody();
        final com.company.office365.outlook.gate.model.item.Error error = CommonUtils.valueOrDefault(
            Objects.nonNull(baseResponse) ? baseResponse.getError() : null,
            com.company.office365.outlook.gate.model.item.Error::new);
        throw CommonException
            .newBuilder()
            .setId(ErrorCode.MS_GRAPH_TOO_MANY_REQUESTS.getCode())
            .setMessage(msgErrorFormat,
                responseEntity.getStatusCode(), error.getCode(), error.getMessage())
            .build();
      }
      case HttpStatus.INTERNAL_SERVER_ERROR -> {
        final BaseResponse baseResponse = responseEntity.getBody();
        final com.company.office365.outlook.gate.model.item.Error error = CommonUtils.valueOrDefault(
            Objects.nonNull(baseResponse) ? baseResponse.getError() : null,
            com.company.office365.outlook.gate.model.item.Error::new);
        throw CommonException
            .newBuilder()
            .setId(ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.getCode())
            .setMessage(msgErrorFormat,
                responseEntity.getStatusCode(), error.getCode(), error.getMessage())
            .build();
      }
      case HttpStatus.SERVICE_UNAVAILABLE -> {
        final BaseResponse baseResponse = responseEntity.getBody();
        final com.company.office365.outlook.gate.model.item.Error
            error = CommonUtils.valueOrDefault(
            Objects.nonNull(baseResponse) ? baseResponse.getError() : null,
            com.company.office365.outlook.gate.model.item.Error::new);
        throw CommonException
            .newBuilder()
            .setId(ErrorCode.MS_GRAPH_SERVICE_UNAVAILABLE.getCode())
            .setMessage(msgErrorFormat,
                responseEntity.getStatusCode(), error.getCode(), error.getMessage())
            .build();
      }
      default -> {
        final BaseResponse baseResponse = responseEntity.getBody();
        final com.company.office365.outlook.gate.model.item.Error error = CommonUtils.valueOrDefault(
            Objects.nonNull(baseResponse) ? baseResponse.getError() : null,
            com.company.office365.outlook.gate.model.item.Error::new);
        final CommonException.Builder ex = CommonException
            .newBuilder()
            .setMessage(msgErrorFormat,
                responseEntity.getStatusCode(), error.getCode(), error.getMessage());

        // Audience and notAllowed Graph codes get dedicated exception codes; every other error is
        // thrown with only the formatted message.
        if (Objects.equals("InvalidAudienceForResource", error.getCode())) {
          ex.setCode(ExceptionCode.INVALID_AUDIENCE_FOR_RESOURCE);
        } else if (Objects.equals("notAllowed", error.getCode())) {
          ex.setId(ErrorCode.NOT_ALLOWED.getCode()).setCode(ExceptionCode.NOT_ALLOWED);
        }
        throw ex.build();
      }
    }
  }

  // Exposed so that the batch builders and other gates can deserialize single items of T.
  public ParameterizedTypeReference<T> getSingleTypeReference() {
    return singleTypeReference;
  }

  // Exposed for code that deserializes whole pages of T outside the list loop.
  public ParameterizedTypeReference<ResponseBody<List<T>>> getListTypeReference() {
    return listTypeReference;
  }

}
