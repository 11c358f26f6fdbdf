/*
 * Codes and flag bits shared with the Transporter and the requests: the Command codes carried in
 * Request.command and JavaRequest.action, the ErrorCode ids carried in Status.error, and the bits
 * of Request.flags, RawEndpoint.flags and FoldersPair.flags_port.
 */
package com.ralvidex.nbr.controller.remote.protocol;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.UtilityClass;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@UtilityClass
public final class PrimaryProtocolExtender {

    // Request.flags; bits 0x8..0x4000 are the Outlook item types, 0x100/0x200 the compression
    // modes and 0x800 the full synthetic backup, all set by the caller
    private static final int DEBUG_LOG_FLAG = 0x1;
    private static final int PROFILING_FLAG = 0x2;
    private static final int BOTTLENECK_DETECTION_FLAG = 0x4;
    private static final int SOURCE_SIDE_ENCRYPTION_FLAG = 0x1000;
    private static final int COMPRESSION_FLAG = 0x2000;
    private static final int FILE_BASED_BACKUP_FLAG = 0x10000;
    private static final int CLEANUP_OPERATION_MODE = 0x20000;
    // RawEndpoint.flags
    private static final int NAMED_PIPE_CHANNEL_FLAG = 0x1;
    // FoldersPair.flags_port
    private static final int SOURCE_CONTENT_REGULAR_FILE_FLAG = 0x1;
    private static final int SOURCE_CONTENT_TAR_ARCHIVE_FILE_FLAG = 0x2;
    private static final int DISK_MERGE_PARENT_FLAG = 0x4;

    private static final Pattern ERROR_CODE = Pattern.compile("\\d{1,9}");

    @Getter
    @AllArgsConstructor
    public enum Command {
        INIT_ENDPOINT(1),
        DETACH_ENDPOINT(2),
        LIST_REPOSITORY(3),
        DELETE_REPOSITORY(4),
        READ_OBJECT(5),
        DELETE_OBJECT(6),
        CONSOLIDATE_REPOSITORY(7),
        BACKUP(8),
        COPY(9),
        RECOVER(10),
        PREPARE_BACKUP(11),
        RELEASE_BACKUP(12),
        STORE_OBJECT(13),
        UPDATE_OBJECT_METADATA(14),
        DOWNLOAD_OBJECT_FILE(15),
        UPLOAD_OBJECT_FILE(16),
        OPEN_EXCHANGE(17),
        LIST_EXCHANGE(18),
        SEARCH_EXCHANGE(19),
        DETAILED_OBJECTS_EXCHANGE(20),
        EXPORT_OBJECT_EXCHANGE(21),
        CLOSE_EXCHANGE(22),
        CANCEL(23),
        PIPE_NAME(24),
        DELETE_BASES(25),
        LIST_FLR(26),
        DOWNLOAD_FLR(27),
        PROXY_JAVA_TRANSPORTER(28);

        private final int code;
    }

    /**
     * 1-12 are also answered by the Transporter (13 is its "FLR session already exists"); the
     * Microsoft 365 errors start at 100.
     */
    @Getter
    @AllArgsConstructor
    public enum ErrorCode {
        GENERIC(1),
        INTERNAL_ERROR(2),
        PROTOCOL_ERROR(3),
        NOT_SUPPORTED(4),
        OBJECT_NOT_FOUND(5),
        OBJECT_IS_BUSY(6),
        NO_BUFFER_SPACE_AVAILABLE(7),
        BACKUP_OBJECT_MISSING(8),
        BACKUP_OBJECT_RP_MISSING(9),
        INCOMPLETE_RECOVERY(10),
        CONNECTION(11),
        FORBIDDEN(12),
        NOT_ALLOWED(100),
        RESOURCE_LOCKED(101),
        RESOURCE_NOT_FOUND(102),
        ITEM_NOT_FOUND(103),
        OVER_LIMIT_ITEM(104),
        INSUFFICIENT_PERMISSIONS(105),
        INSUFFICIENT_SCOPE(106),
        NOT_ENOUGH_PERMISSION(107),
        EXPIRED_CLIENT_SECRET(108),
        EXTERNAL_OBJECT_NOT_FOUND(109),
        MAILBOX_GUEST_ACCOUNT(110),
        MAILBOX_NOT_LICENSED(111),
        MAILBOX_NOT_LICENSED_ICT47(112),
        MAILBOX_REST_API_NOT_ENABLED(113),
        DISABLED_MAILBOX_PLACE(114),
        NO_ITEMS_FOR_BACKUP(115),
        MS_API_QUOTA_EXCEEDED(116),
        MS_EWS_DISABLED(117),
        MS_GRAPH_CBT_FAILED(118),
        MS_GRAPH_INTERNAL_SERVER_ERROR(119),
        MS_GRAPH_PAYMENT_REQUIRED(120),
        MS_GRAPH_SERVICE_UNAVAILABLE(121),
        MS_GRAPH_TOO_MANY_REQUESTS(122),
        DRIVE_ITEM_LOCKED(123),
        PATH_IS_TOO_LONG(124),
        TEAMS_NOT_LICENSED(125),
        TEAMS_CHANNEL_TABS_ALREADY_HAS_MAX(126);

        private final int code;
    }

    public static int debugLogFlag() {
        return DEBUG_LOG_FLAG;
    }

    public static int profilingFlag() {
        return PROFILING_FLAG;
    }

    public static int bottleneckDetectionFlag() {
        return BOTTLENECK_DETECTION_FLAG;
    }

    public static int compressionFlag() {
        return COMPRESSION_FLAG;
    }

    public static int sourceSideEncryptionFlag() {
        return SOURCE_SIDE_ENCRYPTION_FLAG;
    }

    public static int fileBasedBackupFlag() {
        return FILE_BASED_BACKUP_FLAG;
    }

    public static int cleanupOperationMode() {
        return CLEANUP_OPERATION_MODE;
    }

    public static int namedPipeChannelFlag() {
        return NAMED_PIPE_CHANNEL_FLAG;
    }

    public static int sourceContentRegularFileFlag() {
        return SOURCE_CONTENT_REGULAR_FILE_FLAG;
    }

    public static int sourceContentTarArchiveFileFlag() {
        return SOURCE_CONTENT_TAR_ARCHIVE_FILE_FLAG;
    }

    public static int diskMergeParentFlag() {
        return DISK_MERGE_PARENT_FLAG;
    }

    public static boolean isDebugFlag(int flags) {
        return 0 != (flags & DEBUG_LOG_FLAG);
    }

    /**
     * The error id a Transporter disk error text starts with, e.g. "6: object is busy" gives 6;
     * the first number in the text counts, and a text without one gives GENERIC.
     */
    public static int extractErrorCode(String diskError) {
        if (Objects.nonNull(diskError)) {
            Matcher matcher = ERROR_CODE.matcher(diskError);
            if (matcher.find()) {
                return Integer.parseInt(matcher.group());
            }
        }
        return ErrorCode.GENERIC.getCode();
    }
}
