/*
 * Static helpers for OneDrive backup and recovery: convert drive and drive item rows to protobuf
 * entries, rebuild folder paths by walking parent ids, search items by name filters, and download
 * file content into the repository blob store. downloadFile fetches a file in byte ranges with
 * retries, and records the chunk count that prepareBlobsForRows later uses to join the chunk blobs
 * back into one file. In SaaS mode every chunk is written to the item's own blob and appended to a
 * temp file, so no chunk blobs exist. skipContent maps download failures to session warnings so
 * callers can skip an item instead of failing. Shared counters on the session factory (processed
 * size, processed and saved file counts) are updated as each file completes.
 */
package com.company.office365.onedrive.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.core.util.SaaS2StreamUtils;
import com.company.core.util.TenantDownloadThrottle;
import com.company.core.worker.data.Chunk;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.handler.OpenHandler;
import com.company.office365.onedrive.handler.backup.DriveItemDeltaBackupHandler;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.FileUtils;
import com.company.product.util.StreamUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public abstract class OneDriveUtil {

    public static final int MAX_DRIVE_NAME_LENGTH = 255;

    public static final int MAX_DRIVE_ITEM_NAME_LENGTH = 511;

    public static final String ONE_NOTE_EXT_ONE = ".one";

    public static final String ONE_NOTE_EXT_ONETOC2 = ".onetoc2";

    /**
     * Hash values that mark a zero-length file. The first is compared exactly and the second
     * ignoring case, because the stored hash may come in either letter case.
     */
    private static final String EMPTY_QUICK_XOR_HASH = "AAAAAAAAAAAAAAAAAAAAAAAAAAA=";
    private static final String EMPTY_SHA1_HASH = "DA39A3EE5E6B4B0D3255BFEF95601890AFD80709";

    /**
     * True only when the stored size is exactly 0 and the stored hash equals one of the two
     * empty-file hashes. A null size or a zero size with any other hash gives false, so such rows
     * still go through the chunked blob handling.
     */
    public static boolean isConfirmedEmptyFile(DriveItemRow driveItemRow) {
        if (!Objects.equals(0L, driveItemRow.getSize())) {
            return false;
        }
        var hash = driveItemRow.getHash();
        return EMPTY_QUICK_XOR_HASH.equals(hash) || EMPTY_SHA1_HASH.equalsIgnoreCase(hash);
    }

    /**
     * Builds the protobuf entry for a whole drive. The modified time falls back to the created
     * time and is turned into whole seconds by integer division, e.g. 1700000000500 ms becomes
     * 1700000000.
     */
    public static JavaProtocol.Office365Info.DriveItem.Builder driveToProtobuf(DriveRow row) {
        return JavaProtocol.Office365Info.DriveItem.newBuilder()
                .setModified(CommonUtils.valueOrDefault(row.getModified(), row::getCreated).getTime() / Constants.MILLIS_IN_SECOND)
                .setFlags(JavaProtocolExtender.getDriveFlag())
                .setName(row.getName())
                .setId(row.toVid());
    }

    /**
     * Same time rule as driveToProtobuf. A null size is sent as 0, and the container flag is taken
     * from the row.
     */
    public static JavaProtocol.Office365Info.DriveItem.Builder driveItemToProtobuf(DriveItemRow row) {
        var size = row.getSize();
        return JavaProtocol.Office365Info.DriveItem.newBuilder()
                .setModified(CommonUtils.valueOrDefault(row.getModified(), row::getCreated).getTime() / Constants.MILLIS_IN_SECOND)
                .setName(row.getName())
                .setFlags(JavaProtocolExtender.getContainerOrNothingFlag(row.isContainer()))
                .setId(row.toVid())
                .setSize(Objects.nonNull(size) ? size : 0);
    }

    /**
     * Gives the slash-joined names of the item's ancestors, not the item itself. The empty first
     * element supplies the leading slash. For c whose parent is b, whose parent a has no parent
     * id, the result is "/a/b", and an item with no parent gives "".
     */
    public static String getFullDriveItemPath(OneDriveSessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow) {
        var driveItemRows = getFullDriveItemPathRows(sessionFactory, driveItemRow);
        List<String> paths = new ArrayList<>();
        paths.add("");
        paths.addAll(driveItemRows.stream()
            .map(DriveItemRow::getName)
            .collect(Collectors.toList())
        );
        return String.join("/", paths);
    }

    /**
     * Like getFullDriveItemPath but joins vids, and adds the drive first and the item itself last,
     * e.g. "/driveVid/aVid/bVid/cVid".
     */
    public static String getFullDriveItemPathVid(OneDriveSessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow,
                                                 DriveRow driveRow) {
        var driveItemRows = getFullDriveItemPathRows(sessionFactory, driveItemRow);
        List<String> paths = new ArrayList<>();
        paths.add("");
        paths.add(driveRow.toVid());
        paths.addAll(driveItemRows.stream()
            .map(Row::toVid)
            .collect(Collectors.toList())
        );
        paths.add(driveItemRow.toVid());
        return String.join("/", paths);
    }

    /**
     * Follows parent ids through the DAO until it reaches a row with an empty parent id. That top
     * row is included in the list. The list is reversed, so it runs from the top ancestor down to
     * the direct parent.
     */
    public static List<DriveItemRow> getFullDriveItemPathRows(OneDriveSessionFactory<?, ?> sessionFactory,
            DriveItemRow driveItemRow) {
        List<DriveItemRow> driveItemRows = new ArrayList<>();
        while (!StringUtils.isEmpty(driveItemRow.getParentId())) {
            driveItemRow = sessionFactory.getDaoFactory().getDriveItemDao().get(driveItemRow.getParentId());
            driveItemRows.add(driveItemRow);
        }
        Collections.reverse(driveItemRows);
        return driveItemRows;
    }

    /**
     * Variant used during delta backup: parents are first looked up among the rows of the current
     * wrapper batch, which may not be stored yet, and only then loaded from the DAO.
     */
    public static List<DriveItemRow> getFullDriveItemPathRowsByMappers(OneDriveSessionFactory<?, ?> sessionFactory,
            DriveItemRow driveItemRow, List<DriveItemDeltaBackupHandler.DriveItemWrapper> driveItemWrappers) {
        List<DriveItemRow> driveItemRows = new ArrayList<>();
        while (!StringUtils.isEmpty(driveItemRow.getParentId())) {
            // The wrapper list is mapped again for every level, so the cost grows with path depth
            // times batch size.
            DriveItemRow parentDriveItemRow = findDriveItemRowById(driveItemWrappers.stream()
                    .map(DriveItemDeltaBackupHandler.DriveItemWrapper::getDriveItemRow)
                    .collect(Collectors.toList()), driveItemRow.getParentId());
            if (Objects.isNull(parentDriveItemRow)) {
                driveItemRow = sessionFactory.getDaoFactory().getDriveItemDao().get(driveItemRow.getParentId());
            } else {
                driveItemRow = parentDriveItemRow;
            }
            // A batch row can lack a name, so the name is filled in from the stored row before it
            // is used in a path.
            if (StringUtils.isEmpty(driveItemRow.getName())) {
                loadDriveItemName(sessionFactory, driveItemRow);
            }
            driveItemRows.add(driveItemRow);
        }
        Collections.reverse(driveItemRows);
        return driveItemRows;
    }

    /**
     * Any failure of the DAO lookup is swallowed, and the row then keeps its empty name.
     */
    private static void loadDriveItemName(OneDriveSessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow) {
        ThrowableUtils.silentlyContinue(() -> driveItemRow.setName(sessionFactory.getDaoFactory().getDriveItemDao()
                .get(driveItemRow.getId()).getName()), null);
    }

    /**
     * Linear scan that returns the first row whose id matches, or null, which tells the caller to
     * fall back to the DAO.
     */
    private static DriveItemRow findDriveItemRowById(List<DriveItemRow> existDriveItemRows, String id) {
        return existDriveItemRows.stream()
                .filter(n -> Objects.equals(n.getId(), id))
                .findFirst()
                .orElse(null);
    }

    /**
     * Merges results of each filter into one set, so the same row found by two filters is counted
     * once. The limit is checked only after a whole filter's results are added, so the set can
     * grow past it. With limit 10 and batches of 8 and 5, the result holds up to 13 rows.
     */
    public static Set<DriveItemRow> getDriveItemRows(OneDriveSessionFactory<?, ?> sessionFactory,
        List<OlrProtocol.ExchangeSearch.StringFilter> messagesList, String driveId, String parentId, int limit) {
        Set<DriveItemRow> driveItemRows = new HashSet<>();
        for (OlrProtocol.ExchangeSearch.StringFilter stringFilter : messagesList) {
            driveItemRows.addAll(searchDriveItems(sessionFactory, stringFilter, driveId, parentId));
            if (driveItemRows.size() >= limit) {
                break;
            }
        }
        return driveItemRows;
    }

    /**
     * Searches items at the source savepoint's point, within the given drive and parent, with the
     * filter pattern wrapped in '%'. For example, "rep" becomes "%rep%" in the name field of the
     * filter row.
     */
    public static List<DriveItemRow> searchDriveItems(OneDriveSessionFactory<?, ?> sessionFactory,
        OlrProtocol.ExchangeSearch.StringFilter stringFilter, String driveId, String parentId) {
        var savepoint  = ProtobufUtil.getSourceSavepoint(sessionFactory);
        var directorSavepointId = savepoint.getId();

        var daoFactory = sessionFactory.getDaoFactory();
        var pointDao = daoFactory.getPointDao();
        var pointRow = pointDao.get(directorSavepointId);
        var driveItemFilter = new DriveItemRow();
        driveItemFilter.setPointId(pointRow.getId());
        driveItemFilter.setDriveId(driveId);
        driveItemFilter.setParentId(parentId);

        // A key string that is not a KeySearch constant makes Enum.valueOf throw
        // IllegalArgumentException before the switch is reached.
        var keySearch = KeySearch.valueOf(stringFilter.getKey());
        switch (keySearch) {
            case name:
                driveItemFilter.setName(StringUtils.wrap(stringFilter.getPattern(), "%"));
                break;
            default:
                throw CommonException.build("Unknown key \"%s\"", keySearch.name());
        }
        return daoFactory.getDriveItemDao().search(driveItemFilter);
    }

    /**
     * Filters the drive list built by OpenHandler in memory. The lower-cased drive name must
     * contain the pattern as given. Once the limit is reached, every inner loop breaks at once, so
     * the rest of the drives add nothing.
     */
    public static Collection<JavaProtocol.Office365Info.DriveItem> getDriveRows(OneDriveSessionFactory<?, ?> sessionFactory,
        List<OlrProtocol.ExchangeSearch.StringFilter> messagesList, int limit) {
        Set<JavaProtocol.Office365Info.DriveItem> results = new HashSet<>();
        JavaProtocol.Office365Info.OneDriveInfo.Builder builder = OpenHandler.getDriveRow(sessionFactory);
        for (JavaProtocol.Office365Info.DriveItem driveItem : builder.getDriveList()) {
            for (OlrProtocol.ExchangeSearch.StringFilter stringFilter : messagesList) {
                if (results.size() >= limit) {
                    break;
                }
                var keySearch = KeySearch.valueOf(stringFilter.getKey());
                switch (keySearch) {
                    case name:
                        if (driveItem.getName().toLowerCase().contains(stringFilter.getPattern())) {
                            results.add(driveItem);
                        }
                        break;
                    default:
                        throw CommonException.build("Unknown key \"%s\"", keySearch.name());
                }
            }
        }
        return results;
    }

    /**
     * Sets a folder's size to the DAO total over its id and all parent points of pointId. Files
     * are left alone, and so is every item when the disableCalculateFolderSize argument is set.
     * Any error is ignored and leaves the earlier size in place.
     */
    public static void recalculateSize(OneDriveSessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow,
            String pointId) {
        try {
            if (! driveItemRow.isContainer()) {
                return;
            }
            if (ProtobufUtil.getJavaBoolArg(sessionFactory, "disableCalculateFolderSize")) {
                return;
            }
            var parentIds = sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointId);
            var size = sessionFactory.getDaoFactory().getDriveItemDao().size(driveItemRow.getId(), parentIds);
            driveItemRow.setSize(size);
        } catch (Throwable th) {
            CommonException.ignore(th);
        }
    }

    /**
     * Drive-level counterpart that stores the DAO total as used size. As in the folder version,
     * any error is swallowed and the old value kept.
     */
    public static void recalculateSize(OneDriveSessionFactory<?, ?> sessionFactory, DriveRow driveRow, String pointId) {
        try {
            var parentIds = sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointId);
            var size = sessionFactory.getDaoFactory().getDriveDao().size(driveRow.getId(), parentIds);
            driveRow.setUsedSize(size);
        } catch (Throwable th) {
            CommonException.ignore(th);
        }
    }

    /**
     * Only search key accepted by searchDriveItems and getDriveRows. Constant names must match the
     * filter key string exactly.
     */
    enum KeySearch {
        name
    }

    /**
     * Resolves a slash-separated path one segment at a time. The first segment is searched with a
     * null parent id, and each later one under the row found before it. The DAO search gets the
     * segment as the name, and the first hit whose name equals it ignoring case is taken. The last
     * row found is returned, or null.
     */
    public static DriveItemRow findDriveItemByPath(OneDriveSessionFactory<?, ?> sessionFactory, PointRow pointRow,
            String driveId, String driveItemPath) {
        var paths = driveItemPath.split("/");
        var driveItemFilter = new DriveItemRow();
        driveItemFilter.setPointId(pointRow.getId());
        driveItemFilter.setDriveId(driveId);

        DriveItemRow driveItemRow = null;

        for (var driveItemName : paths) {
            var parentId = (driveItemRow != null) ? driveItemRow.getId() : null;
            driveItemFilter.setParentId(parentId);
            driveItemFilter.setName(driveItemName);

            var driveItemRows = sessionFactory.getDaoFactory().getDriveItemDao().search(driveItemFilter);
            driveItemRow = driveItemRows.stream()
                    .filter(di -> di.getName().equalsIgnoreCase(driveItemName))
                    .findFirst()
                    .orElse(null);
            if (driveItemRow == null && !driveItemName.isEmpty()) {
                return null;
            }
        }

        return driveItemRow;
    }

    /**
     * Takes the text between the first '{' and the following '}' and lower-cases it, e.g.
     * "\"{AB-12},3\"" gives "ab-12". When no such pair exists, the result is null.
     */
    public static String getEtagFromRawData(String rawEtag) {
        var unwrapped = org.apache.commons.lang3.StringUtils.substringBetween(rawEtag, "{", "}");
        return Objects.isNull(unwrapped) ? null : unwrapped.toLowerCase();
    }

    /**
     * Gives the row used to name a content blob. In SaaS mode it is the item row itself, so every
     * chunk goes to the same blob. Otherwise it is a PointRow whose id is the item's blob file
     * name plus "-" and the 1-based chunk index, e.g. index 2 gives "<blobName>-2".
     * prepareBlobsForRows rebuilds these same names to find the chunks.
     */
    public static Row stubDriveItem(SessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow, int index) {
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(sessionFactory)) {
            return driveItemRow;
        }
        var stub = new PointRow();
        stub.setId(String.join("-", sessionFactory.getDaoFactory().getFileDao().getBlobFileName(driveItemRow), "" + index));
        return stub;
    }

    /**
     * Stores an empty blob as chunk 1 and saves the row without any HTTP request. A
     * CommonException is retried after 10 seconds. The exception is rethrown on the 21st failure,
     * when attempts has reached 20 before the increment.
     */
    public static void downloadEmptyFile(OneDriveSessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow,
            PointRow pointRow) {
        var attempts = 0;
        do {
            sessionFactory.isAborted();
            try {
                sessionFactory.getDaoFactory().getFileDao().save("".getBytes(), pointRow,
                        stubDriveItem(sessionFactory, driveItemRow, 1), BlobPrefix.OFFICE365_DRIVE_ITEM);

                sessionFactory.getProcessedSize().addAndGet(driveItemRow.getSize());

                // In stream mode prepareBlobsForRows reads chunks by count, so the single empty
                // chunk must be recorded.
                if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
                    driveItemRow.setChunkCount(1);
                }

                // The row is handed to the saver only after its content is stored, and then both
                // file counters are increased.
                ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(sessionFactory, driveItemRow));
                sessionFactory.getDetailedFiles().getProcessedCount().incrementAndGet();
                sessionFactory.getDetailedFiles().getSavedCount().incrementAndGet();
                return;
            } catch (CommonException ex) {
                if (attempts++ >= 20) {
                    throw ex;
                }
                ThreadUtils.sleep(Constants.MILLIS_IN_SECOND * 10L);
            }
        } while (Boolean.TRUE);
    }

    /**
     * Downloads a file in byte ranges, starting with chunk size chunks[0]. Smaller or other sizes
     * from later entries are used only after repeated 416 replies. chunkIdx names the next chunk
     * blob, and chunkIndex is the next entry of the chunks array. processedItemSize lets the
     * session total be rolled back if the download finally fails.
     */
    public static void downloadFile(OneDriveSessionFactory<?, ?> sessionFactory, DriveItemRow driveItemRow,
                                    GateCriteria criteria, PointRow pointRow, long[] chunks, String baseUrl) {
        int chunkIndex = 0;
        int chunkIdx = 1;
        int attempts = 0;
        var chunk = new Chunk(driveItemRow.getSize(), chunks[chunkIndex++]);
        long processedItemSize = 0;

        Path tempPath = null;
        File targetFile = null;
        // In SaaS mode each chunk is saved over the item's own blob, copied onto the end of a temp
        // file under the repository's VendorBackup/nbr_tmp folder, then deleted. The temp file
        // replaces the blob once all chunks are done.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(sessionFactory)) {
            targetFile = sessionFactory.getDaoFactory().getFileDao()
                    .getFile(driveItemRow, pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM);
            var filePath = String.join("/", RepositoryUtil.getRepositoryPath(sessionFactory), "VendorBackup", "nbr_tmp");
            new File(filePath).mkdirs();
            tempPath = FileUtils.createTempFile("temp-", null, filePath).toPath();
        }

        String newDownloadUrl = null;
        do {
            sessionFactory.isAborted();

            ResponseEntity<InputStream> responseEntity = null;
            try {
                // A URL refreshed after an expired-token error is used from the next attempt on.
                if (newDownloadUrl != null) {
                    criteria.setUri(newDownloadUrl);
                }
                // The same range is sent in both headers; chunk.getAsRange() gives the range for
                // the current position and size.
                criteria
                    .setHeader("x-ms-range", chunk.getAsRange())
                    .setHeader("Range", chunk.getAsRange())
                ;
                responseEntity = sessionFactory.getGateFactory().getDriveItemGate().get(criteria,
                    new ParameterizedTypeReference<InputStream>() {});
                // validateResponse returns true for 200 and 206 and false for statuses worth
                // retrying. For 401, 404, 400, 500 and any other status it throws, and the catch
                // block below handles it.
                if (validateResponse((HttpStatus) responseEntity.getStatusCode())) {
                    try (InputStream is = responseEntity.getBody()) {
                        if (Objects.nonNull(is)) {
                            var processedByteSize = sessionFactory.getDaoFactory().getFileDao()
                                .save(is, pointRow, stubDriveItem(sessionFactory, driveItemRow, chunkIdx), BlobPrefix.OFFICE365_DRIVE_ITEM);
                            if (Objects.nonNull(targetFile)) {
                                try (InputStream src = Files.newInputStream(targetFile.toPath());
                                     OutputStream dst = Files.newOutputStream(tempPath, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                                    IOUtils.copyLarge(src, dst);
                                } finally {
                                    FileUtils.delete(targetFile);
                                }
                            }
                            // chunkIdx moves only when a body was saved. A response with no body
                            // still advances the chunk below, but it adds no chunk blob.
                            chunkIdx++;
                            sessionFactory.getProcessedSize().addAndGet(processedByteSize);
                            processedItemSize += processedByteSize;
                        }
                    }
                    // Success resets the retry count and drops any refreshed URL, so later
                    // failures start counting from zero.
                    newDownloadUrl = null;
                    attempts = 0;
                    chunk.next();
                } else if (Objects.equals(responseEntity.getStatusCode(), HttpStatus.TOO_MANY_REQUESTS)) {
                    TenantDownloadThrottle.tryNotify(sessionFactory);
                    var retryAfterSeconds = RestUtil.getRetryAfter(responseEntity.getHeaders());
                    sessionFactory.getLogger().info("Throttled! Retrying in {} seconds", retryAfterSeconds);
                    ThreadUtils.sleep(retryAfterSeconds, TimeUnit.SECONDS);
                } else {
                    // Only 416 replies count here. After 21 of them in a row, each further 416
                    // switches to the next size in chunks, because attempts is not reset on the
                    // switch. When the array runs out, a RETRY_REACHED error is thrown.
                    if (Objects.equals(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE, responseEntity.getStatusCode())) {
                        if (attempts++ > 20) {
                            if (Objects.equals(chunks.length, chunkIndex)) {
                                throw CommonException.newBuilder().setMessage("Cannot download chunk for file \"%s\"", driveItemRow.getName())
                                    .setCode(ExceptionCode.RETRY_REACHED)
                                    .setDescription(responseEntity.getStatusCode().value() + " " + ((HttpStatus) responseEntity.getStatusCode()).getReasonPhrase())
                                    .build();
                            }
                            var newChunkSize = chunks[chunkIndex++];
                            chunk.setChunkSize(newChunkSize);
                            sessionFactory.info("Switch to use the next chunk: " + newChunkSize);
                        }
                    }
                    // Timeouts, 503 and 416 replies all wait for the Retry-After period before the
                    // same range is tried again.
                    var retryAfterSeconds = RestUtil.getRetryAfter(responseEntity.getHeaders());
                    sessionFactory.getLogger().info("Throttled! Retrying in {} seconds", retryAfterSeconds);
                    ThreadUtils.sleep(retryAfterSeconds, TimeUnit.SECONDS);
                }
            } catch (Throwable th) {
                // If a response was received before the failure, its body is closed and the
                // Retry-After wait is kept before the retry.
                if (Objects.nonNull(responseEntity)) {
                    StreamUtils.close(responseEntity.getBody());
                    var retryAfterSeconds = RestUtil.getRetryAfter(responseEntity.getHeaders());
                    sessionFactory.getLogger().info("Throttled! Retrying in {} seconds", retryAfterSeconds);
                    ThreadUtils.sleep(retryAfterSeconds, TimeUnit.SECONDS);
                }

                // After more than 20 failed attempts, the bytes this file added to the session's
                // processed size are subtracted, and the error is rethrown as a CommonException.
                if (attempts++ > 20) {
                    sessionFactory.getProcessedSize().addAndGet(-processedItemSize);
                    if (Objects.nonNull(tempPath)) {
                        deleteTempBlob(sessionFactory, tempPath.toFile());
                    }
                    throw CommonException.cast(th);
                }

                // A 401 reply from validateResponse arrives here with
                // EXPIRED_AUTH_TOKEN_IN_PUBLIC_URL. A fresh download URL is fetched for the next
                // attempt, and stays null when baseUrl is null.
                if (th instanceof CommonException ex && Objects.equals(ex.getCode(), ExceptionCode.EXPIRED_AUTH_TOKEN_IN_PUBLIC_URL)) {
                    newDownloadUrl = refreshDriveItemDownloadUrl(sessionFactory, baseUrl, driveItemRow);
                }
            }
        } while (! Objects.equals(0L, chunk.getChunkSize()));

        // Outside SaaS mode the chunk count is the number of bodies saved, e.g. three saved chunks
        // leave chunkIdx at 4 and a count of 3. In SaaS mode the joined temp file replaces the
        // item blob instead.
        if (Objects.isNull(targetFile)) {
            driveItemRow.setChunkCount(chunkIdx - 1);
        } else {
            try {
                Files.move(tempPath, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) {
                deleteTempBlob(sessionFactory, tempPath.toFile());
                throw CommonException.build(ex);
            }
        }

        // Saving the row and counting the file happen only after all content is in place.
        ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(sessionFactory, driveItemRow));
        sessionFactory.getDetailedFiles().getProcessedCount().incrementAndGet();
        sessionFactory.getDetailedFiles().getSavedCount().incrementAndGet();
    }

    /**
     * Requests a new token (first argument true), then fetches the item again under
     * baseUrl/items/<externalId> to read its current download URL.
     */
    public static String refreshDriveItemDownloadUrl(OneDriveSessionFactory<?, ?> sessionFactory, String baseUrl,
            DriveItemRow driveItemRow) {
        if (baseUrl == null) {
            return null;
        }
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", baseUrl, "items", driveItemRow.getExternalId()));
        sessionFactory.getGateFactory().getOAuth2Gate().authorizationToken(true, null, null);
        DriveItem driveItem = sessionFactory.getGateFactory().getDriveItemGate().obtain(criteria);
        return driveItem.getDownloadUrl();
    }

    /**
     * Splits HTTP statuses into three groups: usable (true), retryable (false), and fatal (thrown
     * with a code that skipContent and downloadFile's catch recognise).
     */
    private static boolean validateResponse(HttpStatus status) {

        return switch (status) {
            case OK, PARTIAL_CONTENT -> true;
            case REQUEST_TIMEOUT, GATEWAY_TIMEOUT, TOO_MANY_REQUESTS, SERVICE_UNAVAILABLE, REQUESTED_RANGE_NOT_SATISFIABLE -> false;
            case UNAUTHORIZED -> throw CommonException.newBuilder().setCode(ExceptionCode.EXPIRED_AUTH_TOKEN_IN_PUBLIC_URL).build();
            case NOT_FOUND, BAD_REQUEST -> throw CommonException.newBuilder().setCode(ExceptionCode.RESOURCE_NOT_FOUND).build();
            case INTERNAL_SERVER_ERROR -> throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.getCode())
                    .setCode(ExceptionCode.MS_GRAPH_INTERNAL_ERROR)
                    .setDescription(status.value() + " " + status.getReasonPhrase())
                    .build();
            default -> throw CommonException.unsupported(status);
        };
    }

    /**
     * Returns true after recording a warning when the failure means this item's content should be
     * skipped. A FileNotFoundException root cause and FORBIDDEN map to error302,
     * RESOURCE_NOT_FOUND to error287, and retry or server or token failures to error276. Any other
     * failure returns false with no warning.
     */
    public static boolean skipContent(SessionFactory<?, ?> sessionFactory, Throwable th, String downloadUrl,
                                      DriveItemRow driveItemRow) {
        if (ThrowableUtils.getReason(th) instanceof FileNotFoundException) {
            sessionFactory.addWarning(NotificationService.ID.error302, new ExtendedInfo()
                    .setLocation(downloadUrl)
                    .setInternalId(driveItemRow.getExternalId())
                    .setDateTime(DateTime.now())
                    .setSourceObject(driveItemRow.getName())
                    .setSystemErrorCode(NotificationService.ID.error302.name())
                    .setErrorDescription(th.getMessage()));
            return true;
        }
        if (th instanceof CommonException ex) {
            switch (ex.getCode()) {
                case FORBIDDEN -> {
                    // The description is used when present, otherwise the exception message, so
                    // the warning always carries some text.
                    var warning = new ExtendedInfo()
                            .setLocation(downloadUrl)
                            .setInternalId(driveItemRow.getExternalId())
                            .setDateTime(DateTime.now())
                            .setSourceObject(driveItemRow.getName())
                            .setSystemErrorCode(NotificationService.ID.error302.name())
                            .setErrorDescription(ex.getDescription().isEmpty() ? ex.getMessage() : ex.getDescription());
                    sessionFactory.addWarning(NotificationService.ID.error302, warning);
                    return true;
                }
                // This warning carries no error description, only location, ids, time and name.
                case RESOURCE_NOT_FOUND -> {
                    sessionFactory.addWarning(NotificationService.ID.error287, new ExtendedInfo()
                            .setLocation(downloadUrl)
                            .setInternalId(driveItemRow.getExternalId())
                            .setDateTime(DateTime.now())
                            .setSourceObject(driveItemRow.getName())
                            .setSystemErrorCode(NotificationService.ID.error287.name()));
                    return true;
                }
                case RETRY_REACHED, MS_GRAPH_INTERNAL_ERROR, EXPIRED_AUTH_TOKEN_IN_PUBLIC_URL -> {
                    sessionFactory.addWarning(NotificationService.ID.error276, new ExtendedInfo()
                            .setLocation(downloadUrl)
                            .setInternalId(driveItemRow.getExternalId())
                            .setDateTime(DateTime.now())
                            .setSourceObject(driveItemRow.getName())
                            .setSystemErrorCode(NotificationService.ID.error276.name())
                            .setErrorDescription(ex.getDescription().isEmpty() ? ex.getMessage() : ex.getDescription()));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Outside SaaS mode, joins each item's numbered chunk blobs into one file named by the item's
     * blob name under the stream blob path. This step depends on the chunk count that downloadFile
     * or downloadEmptyFile stored. Confirmed empty files are skipped in both passes.
     */
    public static void prepareBlobsForRows(SessionFactory<?, ?> sessionFactory, List<DriveItemRow> driveItemRows, PointRow pointRow) {
        var repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
        if (repositoryProvider.isSaaS(sessionFactory))
        {
            return;
        }

        String prefix = StringUtils.getCorrectedBlobPrefix(BlobPrefix.OFFICE365_DRIVE_ITEM.getPrefix());

        // First pass gathers every chunk blob name of all items, so the file DAO can prepare them
        // in one call before any is read.
        List<String> chunkBlobNames = new ArrayList<>();
        for (var driveItemRow : driveItemRows) {
            if (isConfirmedEmptyFile(driveItemRow)) continue;

            for (int i = 1; i <= driveItemRow.getChunkCount(); i++) {
                chunkBlobNames.add(sessionFactory.getDaoFactory().getFileDao().getBlobFileName(stubDriveItem(sessionFactory, driveItemRow, i)));
            }
        }

        if (!chunkBlobNames.isEmpty())
            sessionFactory.getDaoFactory().getFileDao().prepareFiles(chunkBlobNames, pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM);

        for (var driveItemRow : driveItemRows) {
            if (isConfirmedEmptyFile(driveItemRow)) continue;

            File tempFile = new File(String.join("/", SaaS2StreamUtils.getBlobPath(sessionFactory), prefix, sessionFactory.getDaoFactory().getFileDao().getBlobFileName(driveItemRow)));
            // An existing joined file is kept as it is, so repeated calls do not rebuild it.
            if (tempFile.exists()) continue;

            // Chunks are appended in index order 1..chunkCount, and each chunk file is deleted
            // once copied. On any failure the partly written joined file is removed and the error
            // rethrown.
            try (OutputStream os = Files.newOutputStream(tempFile.toPath())) {
                for (int i = 1; i <= driveItemRow.getChunkCount(); i++) {
                    var chunkFile = sessionFactory.getDaoFactory().getFileDao().getFile(stubDriveItem(sessionFactory, driveItemRow, i), pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM);
                    try (InputStream is = Files.newInputStream(chunkFile.toPath())) {
                        IOUtils.copyLarge(is, os);
                    } finally {
                        deleteTempBlob(sessionFactory, chunkFile);
                    }
                }
            } catch (Exception ex) {
                deleteTempBlob(sessionFactory, tempFile);
                throw CommonException.build(ex);
            }
        }
    }

    /**
     * A failed delete is only logged. The file is left for session cleanup instead of failing the
     * restore.
     */
    private static void deleteTempBlob(SessionFactory<?, ?> sessionFactory, File file) {
        try {
            FileUtils.delete(file);
        } catch (CommonException ex) {
            CommonException.ignore(ex);
            sessionFactory.warn("Cannot remove temporary file \"{}\", it is left for the session cleanup", file.getAbsolutePath());
        }
    }

    /**
     * Polls the item's listItem resource until a non-null result arrives, with doubling delays
     * capped at the maximum. With the defaults the waits are 500, 1000, 2000, 4000 ms and then
     * 5000 ms each time. Because it also sleeps after the last try, the total is 37500 ms over 10
     * tries. Null is returned if every poll gives null.
     */
    public static DriveItem getDriveItemAsList(OneDriveSessionFactory<?, ?> sessionFactory,
                                               String externalDriveId, DriveItem driveItem) {
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "drives", externalDriveId, "items", driveItem.getId(), "listItem"))
                .setParam("$select", "id");

        DriveItem listItem = null;

        int maxAttempts = ApplicationContextProvider.getIntProperty("onedrive.recovery.listitem.poll.max.attempts", 10);
        int delayMillis = ApplicationContextProvider.getIntProperty("onedrive.recovery.listitem.poll.initial.delay.millis", 500);
        int maxDelayMillis = ApplicationContextProvider.getIntProperty("onedrive.recovery.listitem.poll.max.delay.millis",5000);

        int attempts = 0;
        while (attempts++ < maxAttempts) {
            listItem = sessionFactory.getGateFactory().getDriveItemGate().get(criteria);
            if (Objects.nonNull(listItem))
                break;
            ThreadUtils.sleep(delayMillis);
            delayMillis = Math.min(delayMillis * 2, maxDelayMillis);
        }
        return listItem;
    }

    public static Optional<String> extractBaseUrl(String url) {
        try {
            URI uri = URI.create(url);
            String[] segments = uri.getPath().split("/");
            if (segments.length >= 3) {
                return Optional.of(String.join("/", uri.getScheme() + ":", "", uri.getAuthority(), segments[1], segments[2]));
            }
        } catch (Exception ex) {
            CommonException.ignore(ex);
        }
        return Optional.empty();
    }
}
