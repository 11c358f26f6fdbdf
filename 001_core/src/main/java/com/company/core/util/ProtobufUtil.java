/*
 * Reads the fields of a session's protobuf Request. Every accessor takes the session and reads
 * its stored request, so callers never hold the request themselves. Missing messages read as their
 * defaults (empty strings, zero, empty lists), as protobuf getters give them.
 */
package com.company.core.util;

import com.company.core.data.SessionFactory;
import com.company.product.util.StringUtils;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.TextFormat;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;

import java.util.List;
import java.util.Objects;

/**
 * Hands out each field the handlers need from a session's request through a static getter that
 * takes the session. Every getter starts from the private request accessor, so all of them read
 * the same stored message, and most only chain protobuf getters down to the field. The few that
 * decide anything do it here: the repository endpoint is chosen by command, indexed mailbox and
 * site lookups answer an empty string instead of throwing, text arguments are parsed into int or
 * boolean, and the entry type is matched by its numeric id.
 */
public final class ProtobufUtil {

    private ProtobufUtil() {
    }

    /**
     * Single-line text form of any message, with fields on one line, which keeps a logged request
     * on a single log line.
     */
    public static String asString(MessageOrBuilder message) {
        return TextFormat.shortDebugString(message);
    }

    /**
     * Single point where the session's request is read; every public getter below goes through it.
     */
    private static Request request(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest();
    }

    public static String getRequestId(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getId();
    }

    /**
     * The raw flag bits of the request; callers test single bits, and an unset field reads as 0.
     */
    public static int getRequestFlags(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getFlags();
    }

    public static ByteString getBlock(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getBlock();
    }

    public static List<Request.ProxyEndpoint> getProxies(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getProxyList();
    }

    /**
     * Taken from the java sub-message, not from the top-level request.
     */
    public static int getRequestAction(SessionFactory<?, ?> sessionFactory) {
        return getJava(sessionFactory).getAction();
    }

    public static JavaProtocol.JavaRequest getJava(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getJava();
    }

    /**
     * The entry type whose id equals java.entry_type; null for an unknown id.
     */
    public static EntryType getEntry(SessionFactory<?, ?> sessionFactory) {
        // Linear scan over all enum constants; for example an id matching no constant falls
        // through the loop and yields null, which getBackupObjectType cannot accept.
        int id = getJava(sessionFactory).getEntryType();
        for (EntryType entryType : EntryType.values()) {
            if (entryType.getId() == id) {
                return entryType;
            }
        }
        return null;
    }

    public static boolean hasJavaArg(SessionFactory<?, ?> sessionFactory, String name) {
        // Tests the key in the arguments map only; the value may still be empty.
        return getJava(sessionFactory).containsArguments(name);
    }

    /**
     * A missing argument reads as 0.
     */
    public static int getJavaIntArg(SessionFactory<?, ?> sessionFactory, String name) {
        // A missing key gives the default, which is then treated as 0.
        String value = getJava(sessionFactory).getArgumentsOrDefault(name, "");
        // The value is trimmed first, so " 12 " reads as 12; any other non-numeric text throws
        // NumberFormatException.
        return StringUtils.isEmpty(value) ? 0 : Integer.parseInt(value.trim());
    }

    /**
     * A missing argument reads as false; "true" in any case reads as true.
     */
    public static boolean getJavaBoolArg(SessionFactory<?, ?> sessionFactory, String name) {
        // Any text other than "true", such as "1" or "yes", reads as false; surrounding spaces are
        // trimmed first.
        return Boolean.parseBoolean(getJava(sessionFactory).getArgumentsOrDefault(name, "false").trim());
    }

    public static String getSessionUuid(SessionFactory<?, ?> sessionFactory) {
        return getJava(sessionFactory).getSessionUuid();
    }

    public static boolean isCbtEnabled(SessionFactory<?, ?> sessionFactory) {
        // Boolean field of the java sub-message; false when it was never set.
        return getJava(sessionFactory).getCbt();
    }

    public static String getBackupAdditionalParams(SessionFactory<?, ?> sessionFactory) {
        return getJava(sessionFactory).getBackupAdditionalParams();
    }

    /**
     * Name of a RecoveryType constant (ORIGINAL, EXPORT).
     */
    public static String getRecoveryType(SessionFactory<?, ?> sessionFactory) {
        // Like the other recovery getters, an unset recovery message gives an empty string.
        return getJava(sessionFactory).getRecovery().getType();
    }

    /**
     * Name of an OverwriteBehaviour constant (OVERWRITE, RENAME, SKIP).
     */
    public static String getRecoveryOverwriteBehavior(SessionFactory<?, ?> sessionFactory) {
        return getJava(sessionFactory).getRecovery().getOverwriteBehavior();
    }

    public static String getRecoveryTarget(SessionFactory<?, ?> sessionFactory) {
        return getJava(sessionFactory).getRecovery().getTarget();
    }

    public static String getRecoveryAdditionalParams(SessionFactory<?, ?> sessionFactory) {
        return getJava(sessionFactory).getRecovery().getAdditionalParams();
    }

    /**
     * Always the source endpoint, whatever the command; getRepository is the getter that follows
     * the command.
     */
    public static Request.Repository getSourceRepository(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getSource().getRepository();
    }

    public static int getSourceRepositoryFlags(SessionFactory<?, ?> sessionFactory) {
        // Flag bits of the source repository; 0 when unset.
        return getSourceRepository(sessionFactory).getFlags();
    }

    public static String getSourceRepositoryId(SessionFactory<?, ?> sessionFactory) {
        return getSourceRepository(sessionFactory).getId();
    }

    public static String getSourceRepositoryPath(SessionFactory<?, ?> sessionFactory) {
        return getSourceRepository(sessionFactory).getPath();
    }

    public static String getTargetRepositoryId(SessionFactory<?, ?> sessionFactory) {
        // Always the target endpoint, as used by BACKUP and COPY.
        return request(sessionFactory).getTarget().getRepository().getId();
    }

    public static String getTargetRepositoryPath(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getTarget().getRepository().getPath();
    }

    /**
     * Commands that write into a repository (BACKUP, COPY) carry it in the target endpoint; all
     * others read from the source endpoint.
     */
    private static Request.Endpoint getRepositoryEndpoint(SessionFactory<?, ?> sessionFactory) {
        // The command comes from the session, not from the request message.
        Command command = sessionFactory.getCommand();
        // Objects.equals keeps a null command out of the target branch, so a null command reads
        // the source endpoint.
        if (Objects.equals(Command.BACKUP, command) || Objects.equals(Command.COPY, command)) {
            return request(sessionFactory).getTarget();
        }
        // Every command other than BACKUP or COPY, including a null one, reads the source
        // endpoint.
        return request(sessionFactory).getSource();
    }

    public static Request.Repository getRepository(SessionFactory<?, ?> sessionFactory) {
        // RepositoryUtil takes the repository path from here, so the path it uses follows the same
        // command rule.
        return getRepositoryEndpoint(sessionFactory).getRepository();
    }

    public static String getBackupId(SessionFactory<?, ?> sessionFactory) {
        // For BACKUP or COPY this is the target backup id, for any other command the source backup
        // id.
        return getRepositoryEndpoint(sessionFactory).getBackup().getId();
    }

    public static String getSourceBackupId(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getSource().getBackup().getId();
    }

    public static String getTargetBackupId(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getTarget().getBackup().getId();
    }

    public static List<String> getSourceSavepointIds(SessionFactory<?, ?> sessionFactory) {
        // Savepoint ids listed in the source backup; an empty list when none are given.
        return request(sessionFactory).getSource().getBackup().getPointsList();
    }

    public static List<String> getTargetSavepointIds(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getTarget().getBackup().getPointsList();
    }

    public static BackupProtocol.RecoveryPoint getSourceSavepoint(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getSource().getBackup().getSavepoint();
    }

    public static BackupProtocol.RecoveryPoint getTargetSavepoint(SessionFactory<?, ?> sessionFactory) {
        // BackupUtil reads this savepoint's previous id, and RepositoryUtil uses its id as the
        // director id of a new point.
        return request(sessionFactory).getTarget().getBackup().getSavepoint();
    }

    public static ByteString getSourcePointMetadata(SessionFactory<?, ?> sessionFactory) {
        // Raw metadata bytes of the savepoint hint; an empty ByteString when unset.
        return getSourceSavepoint(sessionFactory).getHint().getMetadata();
    }

    public static ByteString getTargetPointMetadata(SessionFactory<?, ?> sessionFactory) {
        // Empty when unset; newPointRow stores an empty value as "{}".
        return getTargetSavepoint(sessionFactory).getHint().getMetadata();
    }

    /**
     * Shared by the mailbox and site getters below so each reads the endpoint only once per call.
     */
    private static JavaProtocol.Office365Endpoint getSourceOffice365(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getSource().getOffice365();
    }

    /**
     * "" when the index is out of range.
     */
    public static String getSourceOffice365Mailbox(SessionFactory<?, ?> sessionFactory, int index) {
        JavaProtocol.Office365Endpoint office365 = getSourceOffice365(sessionFactory);
        // A negative index, or one equal to or above the count, yields "" rather than an
        // IndexOutOfBoundsException; with two mailboxes, index 2 gives "".
        return index >= 0 && index < office365.getMailboxesCount() ? office365.getMailboxes(index) : "";
    }

    public static String getSourceOffice365TopLevelSiteId(SessionFactory<?, ?> sessionFactory) {
        return getSourceOffice365(sessionFactory).getTopLevelSiteId();
    }

    public static int getSourceOffice365SiteCount(SessionFactory<?, ?> sessionFactory) {
        // Number of site ids; valid indexes for getSourceOffice365SiteId run from 0 to this count
        // minus one.
        return getSourceOffice365(sessionFactory).getSiteIdsCount();
    }

    /**
     * "" when the index is out of range.
     */
    public static String getSourceOffice365SiteId(SessionFactory<?, ?> sessionFactory, int index) {
        JavaProtocol.Office365Endpoint office365 = getSourceOffice365(sessionFactory);
        // Same bounds rule as the mailbox lookup: an index outside 0 to count minus one yields "".
        return index >= 0 && index < office365.getSiteIdsCount() ? office365.getSiteIds(index) : "";
    }

    public static OlrProtocol.ExchangeList getExchangeList(SessionFactory<?, ?> sessionFactory) {
        // The olr sub-message; its list part reads as a default instance when unset.
        return request(sessionFactory).getOlr().getList();
    }

    public static OlrProtocol.ExchangeSearch getSearch(SessionFactory<?, ?> sessionFactory) {
        return request(sessionFactory).getOlr().getSearch();
    }

    public static List<OlrProtocol.ExchangeExport> getExports(SessionFactory<?, ?> sessionFactory) {
        // Every export entry of the olr sub-message; an empty list when there are none.
        return request(sessionFactory).getOlr().getExportsList();
    }
}
