/*
 * Sends drive-item requests through the inherited gate and turns HTTP statuses into
 * CommonException codes and ids. Folder creation and upload-session creation go through
 * createWithRetry, and sharing links go through an equivalent inline loop. Each of these calls
 * create, which sets JSON headers, runs the request and maps the status. Chunked uploads go
 * through upload, which PUTs one byte range and reports either completion, the next expected range
 * or a failure. The retry loops sleep 10 seconds between attempts and give up after 20 retries, so
 * callers can block for about 200 seconds before an exception reaches them.
 */
package com.company.office365.onedrive.gate.impl;

import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.DriveItemGate;
import com.company.office365.onedrive.gate.model.item.CreateSharingLinkResponse;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Error;
import com.company.office365.outlook.gate.model.item.UploadSessionResponse;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.Constants;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class DriveItemGateImpl extends AbstractOffice365Gate<DriveItem> implements DriveItemGate {

    /**
     * Codes that the retry loops treat as transient; a PATH_IS_TOO_LONG failure from create is not
     * listed, so it is thrown on the first attempt.
     */
    private static final List<ExceptionCode> RETRY_CODES = Stream.of(
            ExceptionCode.BAD_UPLOAD_REQUEST,
            ExceptionCode.CONFLICT,
            ExceptionCode.MS_GRAPH_INTERNAL_ERROR,
            ExceptionCode.THROTTLING,
            ExceptionCode.ITEM_NOT_FOUND
    ).toList();

    public DriveItemGateImpl(final OneDriveSessionFactory<?, ?> sessionFactory) {
        // The session factory is passed to the superclass, and getSessionFactory later returns it
        // for logging.
        super(sessionFactory);
    }

    @Override
    public UploadSessionResponse createUploadSession(final GateCriteria criteria) {
        return createWithRetry(criteria, ParameterizedTypeReference.forType(UploadSessionResponse.class));
    }

    /**
     * Because attempts is post-incremented, the check passes for values 0 to 19, so there are at
     * most 20 retries (21 calls), and the logged attempt numbers run from 1 to 20. Any code
     * outside RETRY_CODES is rethrown at once.
     */
    private <R extends BaseResponse> R createWithRetry(final GateCriteria criteria, final ParameterizedTypeReference<R> typeReference) {
        int attempts = 0;
        while (true) {
            try {
                return create(criteria, typeReference);
            } catch (CommonException ex) {
                // CONFLICT from create covers nameAlreadyExists, after the clashing item has been
                // deleted, and resourceModified, so the retry after a name clash can succeed.
                if (attempts++ < 20 && RETRY_CODES.contains(ex.getCode())) {
                    getSessionFactory().info("Sleep for 10 seconds before retrying create upload session. Attempt: {} ", attempts);
                    ThreadUtils.sleep(Constants.MILLIS_IN_SECOND * 10);
                    continue;
                }
                throw ex;
            }
        }
    }

    @Override
    public CreateSharingLinkResponse createSharingLink(final GateCriteria criteria) {
        // Same bounded retry as createWithRetry, written inline with an anonymous type reference
        // for the sharing-link response.
        int attempts = 0;
        while (true) {
            try {
                return create(criteria, new ParameterizedTypeReference<CreateSharingLinkResponse>() {
                });
            } catch (CommonException ex) {
                if (attempts++ < 20 && RETRY_CODES.contains(ex.getCode())) {
                    getSessionFactory().info("Sleep for 10 seconds before retrying create sharing link. Attempt: {} ", attempts);
                    ThreadUtils.sleep(Constants.MILLIS_IN_SECOND * 10);
                    continue;
                }
                throw ex;
            }
        }
    }

    @Override
    public String upload(final String url,
                         final long off,
                         final byte[] buffer,
                         final long totalSize) {
        // The range end is inclusive. For example, off 0 with a 327680-byte buffer and totalSize
        // 1000000 gives "bytes 0-327679/1000000".
        GateCriteria criteria = GateCriteria.create(url)
                .setHeader("Content-Range", String.format("bytes %s-%s/%s", off, off + buffer.length - 1, totalSize))
                .setBody(buffer, BodyFormat.BYTE_ARRAY)
                .setHttpMethod(HttpMethod.PUT);
        // One counter is shared by both retry paths, so a 500 status and FORBIDDEN exceptions
        // together use up the same 20 retries.
        int attempts = 0;
        ResponseEntity<UploadSessionResponse> responseEntity;
        while (true) {
            try {
                responseEntity = bodyExec(criteria, new ParameterizedTypeReference<UploadSessionResponse>() {});
                // A 500 status is retried here without an exception. Once retries run out, the
                // loop breaks and the INTERNAL_SERVER_ERROR case below throws with the
                // internal-server-error id.
                if (Objects.equals(responseEntity.getStatusCode(), HttpStatus.INTERNAL_SERVER_ERROR) && attempts++ < 20) {
                    getSessionFactory().info("Sleep for 10 seconds before retrying upload. Attempt: {} ", attempts);
                    ThreadUtils.sleep(Constants.MILLIS_IN_SECOND * 10);
                    continue;
                }
                break;
            } catch (CommonException ex) {
                if (attempts++ < 20 && Objects.equals(ExceptionCode.FORBIDDEN, ex.getCode())) {
                    getSessionFactory().info("Sleep for 10 seconds before retrying upload. Attempt: {} ", attempts);
                    ThreadUtils.sleep(Constants.MILLIS_IN_SECOND * 10);
                    continue;
                }
                throw ex;
            }
        }
        // DEFAULT is the code for any status that no case below handles.
        ExceptionCode exceptionCode = ExceptionCode.DEFAULT;
        // The body is read before a 400 response is replaced, so error details in the message
        // still come from the server's reply.
        UploadSessionResponse body = responseEntity.getBody();
        if (Objects.equals(HttpStatus.BAD_REQUEST, responseEntity.getStatusCode())) {
            // A 400 means the upload session is unusable. The session is deleted, and the status
            // is treated as 404, so the caller gets ITEM_NOT_FOUND or RESOURCE_MODIFIED.
            responseEntity = new ResponseEntity<>(HttpStatus.NOT_FOUND);
            removeUpload(url);
        }
        if (Objects.isNull(body)) {
            body = new UploadSessionResponse();
        }
        Error error = body.getError();
        if (Objects.isNull(error)) {
            error = new Error();
        }
        HttpStatus statusCode = (HttpStatus) responseEntity.getStatusCode();
        String messageUploadErrorFormat = "Fail to upload drive item \"%s\" [%s], details: \"%s - %s\"!";
        switch (statusCode) {
            case OK, CREATED -> {
                // null signals that the last range was accepted and the item is complete.
                return null;
            }
            case UNAUTHORIZED -> {
                // A non-null string here is the reason phrase, not a range, so callers must tell
                // it apart from the ACCEPTED result.
                return statusCode.getReasonPhrase();
            }
            case ACCEPTED -> {
                getSessionFactory().info("Upload session expiration date time: \"{}\"", body.getExpirationDateTime());
                // ACCEPTED means more bytes are expected. The first entry of nextExpectedRanges
                // tells the caller where to continue.
                return body.getNextExpectedRanges().getFirst();
            }
            case TOO_MANY_REQUESTS -> throw CommonException.newBuilder()
                    .setMessage(messageUploadErrorFormat, url, responseEntity.getStatusCode(), error.getCode(), error.getMessage())
                    .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_TOO_MANY_REQUESTS.getCode())
                    .build();
            case SERVICE_UNAVAILABLE -> throw CommonException.newBuilder()
                    .setMessage(messageUploadErrorFormat, url, responseEntity.getStatusCode(), error.getCode(), error.getMessage())
                    .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_SERVICE_UNAVAILABLE.getCode())
                    .build();
            case INTERNAL_SERVER_ERROR -> throw CommonException.newBuilder()
                    .setMessage(messageUploadErrorFormat, url, responseEntity.getStatusCode(), error.getCode(), error.getMessage())
                    .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.getCode())
                    .build();
            case NOT_FOUND -> {
                // For a 404, including a 400 rewritten above, resourceModified in the error code
                // takes precedence over ITEM_NOT_FOUND.
                exceptionCode = ExceptionCode.ITEM_NOT_FOUND;
                if (Objects.equals("resourceModified", error.getCode())) {
                    exceptionCode = ExceptionCode.RESOURCE_MODIFIED;
                }
            }
            case CONFLICT -> {
                // A 409 without resourceModified keeps the DEFAULT code.
                if (Objects.equals("resourceModified", error.getCode())) {
                    exceptionCode = ExceptionCode.RESOURCE_MODIFIED;
                }
            }
        }
        throw CommonException.newBuilder()
                .setMessage(messageUploadErrorFormat, url, responseEntity.getStatusCode(), error.getCode(), error.getMessage())
                .setCode(exceptionCode)
                .build();
    }

    @Override
    public DriveItem createFolder(final GateCriteria criteria) {
        criteria.setHttpMethod(HttpMethod.POST);
        return createWithRetry(criteria, getSingleTypeReference());
    }

    /**
     * Sets the JSON headers on the caller's criteria itself, so they are applied again on every
     * retry. The returned body is typed by typeReference. When the body is absent, error falls
     * back to an empty Error, so its code and message are null in the checks below.
     */
    protected <R extends BaseResponse> R create(final GateCriteria criteria,
                                                final ParameterizedTypeReference<R> typeReference) {
        criteria.setHeader("Accept", "application/json");
        criteria.setHeader("Content-Type", "application/json");
        criteria.setHeader("Accept-Charset", StandardCharsets.UTF_8.displayName());
        final ResponseEntity<R> responseEntity = bodyExec(criteria, typeReference);
        R body = responseEntity.getBody();
        Error error = new Error();
        if (Objects.nonNull(body) && Objects.nonNull(body.getError())) {
            error = body.getError();
        }
        HttpStatus statusCode = (HttpStatus) responseEntity.getStatusCode();
        switch (statusCode) {
            case CREATED:
            case OK:
                return body;
            case BAD_REQUEST:
                // The code is PATH_IS_TOO_LONG only for the path-length messages; any other 400
                // becomes BAD_UPLOAD_REQUEST, which the retry loops retry.
                ExceptionCode exceptionCode = getExceptionCode(responseEntity, error);
                throw CommonException.newBuilder()
                        .setId(
                                Objects.equals(ExceptionCode.PATH_IS_TOO_LONG, exceptionCode) ?
                                        PrimaryProtocolExtender.ErrorCode.PATH_IS_TOO_LONG.getCode() :
                                        PrimaryProtocolExtender.ErrorCode.GENERIC.getCode()
                        )
                        .setMessage(getErrorMessage(criteria, responseEntity, error))
                        .setCode(exceptionCode)
                        .build();
            case CONFLICT:
                getSessionFactory().info("Conflict resource name: \"{}\"", criteria);
                boolean removed = false;
                // Only a nameAlreadyExists error on a path-addressed URI deletes the existing
                // item. For a URI ending in "children", nothing is removed, but the CONFLICT code
                // is still thrown.
                if (Objects.equals("nameAlreadyExists", error.getCode())) {
                    String uri = criteria.getUri();
                    if (!uri.endsWith("children")) {
                        // Example: "drives/d/items/p:/dir/f:/content" is cut to
                        // "drives/d/items/p:/dir/f" to fetch the clashing item. It is then cut to
                        // "drives/d/items/p", then to "drives/d/items", and the fetched id is
                        // appended to build the delete URI ("drives/d/root" gives "drives/d/items").
                        uri = uri.substring(0, uri.lastIndexOf(":/"));
                        GateCriteria itemCriteria = GateCriteria.create(uri);
                        final DriveItem driveItem = get(itemCriteria);
                        if (Objects.nonNull(driveItem)) {
                            uri = uri.substring(0, uri.lastIndexOf(":/"));
                            uri = uri.endsWith("/root") ? uri.substring(0, uri.length() - 4) + "items" : uri.substring(0, uri.lastIndexOf("/"));
                            uri += "/" + driveItem.getId();
                            remove(GateCriteria.create(uri));
                        }
                    }
                    removed = true;
                }
                // Only these two cases carry the CONFLICT code that the retry loops recognise.
                // Other 409 responses fall through to the next case without a code.
                if (removed || Objects.equals("resourceModified", error.getCode())) {
                    throw CommonException.newBuilder()
                            .setId(PrimaryProtocolExtender.ErrorCode.GENERIC.getCode())
                            .setMessage(getErrorMessage(criteria, responseEntity, error))
                            .setCode(ExceptionCode.CONFLICT)
                            .build();
                }
                // other conflicts are reported as too many requests
            case TOO_MANY_REQUESTS:
                throw CommonException.newBuilder()
                        .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_TOO_MANY_REQUESTS.getCode())
                        .setMessage(getErrorMessage(criteria, responseEntity, error))
                        .build();
            case SERVICE_UNAVAILABLE:
                throw CommonException.newBuilder()
                        .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_SERVICE_UNAVAILABLE.getCode())
                        .setMessage(getErrorMessage(criteria, responseEntity, error))
                        .build();
            case INTERNAL_SERVER_ERROR:
                // Only generalException gets MS_GRAPH_INTERNAL_ERROR. Other 500 responses fall
                // through and are thrown as ITEM_NOT_FOUND; both codes are in RETRY_CODES.
                if (Objects.equals("generalException", error.getCode())) {
                    throw CommonException.newBuilder()
                            .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.getCode())
                            .setMessage(getErrorMessage(criteria, responseEntity, error))
                            .setCode(ExceptionCode.MS_GRAPH_INTERNAL_ERROR)
                            .build();
                }
                // other internal errors are reported as not found
            case NOT_FOUND:
                throw CommonException.newBuilder()
                        .setMessage(getErrorMessage(criteria, responseEntity, error))
                        .setId(PrimaryProtocolExtender.ErrorCode.GENERIC.getCode())
                        .setCode(ExceptionCode.ITEM_NOT_FOUND)
                        .build();
            // Any status not listed above, such as 401 or 403, ends as BAD_PARAM, which the retry
            // loops do not retry.
            default:
                getSessionFactory().info("Failed to create resource: \"{}\"", criteria);
                throw CommonException.newBuilder()
                        .setMessage(getErrorMessage(criteria, responseEntity, error))
                        .setId(PrimaryProtocolExtender.ErrorCode.GENERIC.getCode())
                        .setCode(ExceptionCode.BAD_PARAM)
                        .build();
        }
    }

    private ExceptionCode getExceptionCode(final ResponseEntity<?> responseEntity, final Error error) {
        ExceptionCode exceptionCode = ExceptionCode.BAD_UPLOAD_REQUEST;
        if (isPathIsTooLongError(responseEntity, error)) {
            exceptionCode = ExceptionCode.PATH_IS_TOO_LONG;
        }
        return exceptionCode;
    }

    private boolean isPathIsTooLongError(final ResponseEntity<?> responseEntity, final Error error) {
        HttpStatus httpStatus = (HttpStatus) responseEntity.getStatusCode();
        return Objects.equals(HttpStatus.BAD_REQUEST, httpStatus) && isPathIsTooLongMessage(error.getMessage());
    }

    /**
     * Accepts either the exact message "Path is too long" or any message with the
     * file-or-folder-name prefix. A null message returns false instead of throwing.
     */
    static boolean isPathIsTooLongMessage(final String message) {
        return Objects.equals("Path is too long", message) ||
                (Objects.nonNull(message) && message.startsWith("The specified file or folder name is too long"));
    }

    private String getErrorMessage(final GateCriteria criteria, final ResponseEntity<?> responseEntity, final Error error) {
        // Format: status, error code, error message, then the request URI, e.g. "[400 BAD_REQUEST]
        // code - text: uri".
        return String.format("[%s] %s - %s: %s", responseEntity.getStatusCode(), error.getCode(), error.getMessage(), criteria.getUri());
    }

    /**
     * Deletion failures are logged and swallowed, so the status mapping in upload still runs and
     * throws its own exception.
     */
    private void removeUpload(final String url) {
        try {
            remove(GateCriteria.create(url));
        } catch (final Throwable th) {
            getSessionFactory().error("Failed to remove upload session", th);
        }
    }
}
