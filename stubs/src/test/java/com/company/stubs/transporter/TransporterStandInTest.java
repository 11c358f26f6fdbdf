// Drives the Transporter stand-in through a stream backup and a file-based read of its point, with ProtobufUtils' framing.
package com.company.stubs.transporter;

import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status.State;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransporterStandInTest {

    private static final String BLOB = "blobs/OD/item-1";

    private int port;

    @Test
    void backupThenFileBasedRead(@TempDir Path storage) throws Exception {
        byte[] blob = new byte[200 * 1024];
        new Random(7).nextBytes(blob);
        byte[] metadata = zip(Map.of("metadata.db.orig", "rows".getBytes(StandardCharsets.UTF_8)));
        Request.FoldersPair folder = Request.FoldersPair.newBuilder().setTag(1).setId("folder-1").build();

        try (TransporterStandIn standIn = new TransporterStandIn(0, storage)) {
            port = standIn.getPort();
            Status pipe = last(exchange(request(Command.PIPE_NAME, "pipe-1").addFolders(folder), null));
            assertEquals(State.COMPLETED, pipe.getState());
            Path fifo = Path.of(pipe.getResponseDetails());
            assertTrue(Files.exists(fifo) && !Files.isRegularFile(fifo));

            Request.Builder backup = request(Command.BACKUP, "point-1").addFolders(folder)
                    .setTarget(Request.Endpoint.newBuilder().setBackup(Request.BackupInfo.newBuilder().setId("backup-1")));
            List<Status> backupStatuses = exchange(backup, () -> {
                try (TarArchiveOutputStream tar = new TarArchiveOutputStream(Files.newOutputStream(fifo, StandardOpenOption.WRITE))) {
                    tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
                    tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
                    entry(tar, "blobs/", null);
                    entry(tar, "blobs/OD/", null);
                    entry(tar, BLOB, blob);
                    entry(tar, "metadata.db", metadata);
                }
            });
            assertEquals(State.ACCEPTED, backupStatuses.get(0).getState());
            assertEquals(State.COMPLETED, last(backupStatuses).getState());
            assertTrue(backupStatuses.stream().allMatch(s -> s.getId().equals("point-1")));

            Request.Builder read = request(Command.READ_OBJECT, "read-1")
                    .setSource(Request.Endpoint.newBuilder().setBackup(Request.BackupInfo.newBuilder().setId("backup-1")));
            Status.RepositoryContent.BackupSummary summary = last(exchange(read, null)).getRepository().getBackups(0);
            assertEquals("point-1", summary.getPoints(0).getId());
            assertEquals("folder-1", summary.getPoints(0).getFolders(0).getId());
            Instant.parse(summary.getPoints(0).getTimestamp());

            Request.Builder prepare = request(Command.PREPARE_BACKUP, "prepare-1")
                    .setFlags(PrimaryProtocolExtender.fileBasedBackupFlag())
                    .setSource(Request.Endpoint.newBuilder().setBackup(Request.BackupInfo.newBuilder().setId("backup-1").addPoints("point-1")));
            FlrProtocol.FilebasedResult session = last(exchange(prepare, null)).getFlr().getFilebased();
            assertEquals(13, last(exchange(prepare, null)).getError());

            Request.Builder download = request(Command.DOWNLOAD_FLR, "download-1")
                    .setFlr(Request.FlrRequest.newBuilder().setDownload(FlrProtocol.DownloadRequest.newBuilder()
                            .setPortal(session.getPortal())
                            .addLocations(FlrProtocol.DownloadRequest.Location.newBuilder()
                                    .setTarget(FlrProtocol.LabeledItem.newBuilder().setItem(session.getTargets(0).getId()))
                                    .setDevice(FlrProtocol.LabeledItem.newBuilder().setItem("folder-1"))
                                    .addSubpaths("metadata.db").addSubpaths(BLOB))));
            List<Status> blocks = exchange(download, null);
            assertEquals(State.COMPLETED, last(blocks).getState());
            assertTrue(blocks.stream().filter(Status::hasBlock).count() > 1);
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            for (Status status : blocks) {
                status.getBlock().writeTo(zip);
            }
            Map<String, byte[]> entries = unzip(zip.toByteArray());
            assertEquals(List.of("metadata.db", BLOB), new ArrayList<>(entries.keySet()));
            assertArrayEquals(metadata, entries.get("metadata.db"));
            assertArrayEquals(blob, entries.get(BLOB));

            Request.Builder release = request(Command.RELEASE_BACKUP, "release-1")
                    .setFlr(Request.FlrRequest.newBuilder().setFilebased("backup-1@point-1"));
            assertEquals(State.COMPLETED, last(exchange(release, null)).getState());
            Status again = last(exchange(release, null));
            assertEquals(PrimaryProtocolExtender.ErrorCode.OBJECT_NOT_FOUND.getCode(), again.getError());
            assertFalse(Files.exists(fifo));
        }
    }

    private interface Writer {
        void write() throws IOException;
    }

    private static Request.Builder request(Command command, String id) {
        return Request.newBuilder().setId(id).setCommand(command.getCode());
    }

    /** Sends one request and reads its statuses until a final one; afterAccepted runs on ACCEPTED. */
    private List<Status> exchange(Request.Builder request, Writer afterAccepted) throws IOException {
        List<Status> statuses = new ArrayList<>();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(30_000);
            socket.getOutputStream().write(ProtobufUtils.encodeToByteArray(request.build()));
            socket.getOutputStream().flush();
            while (true) {
                Status status = ProtobufUtils.decodeToProtobufStatus(
                        ProtobufUtils.readProtobufDataFromInputStream(socket.getInputStream(), () -> false));
                statuses.add(status);
                if (status.getState() == State.ACCEPTED && afterAccepted != null) {
                    afterAccepted.write();
                } else if (status.getState() != State.ACCEPTED && status.getState() != State.IN_PROGRESS) {
                    return statuses;
                }
            }
        }
    }

    private static Status last(List<Status> statuses) {
        return statuses.get(statuses.size() - 1);
    }

    private static void entry(TarArchiveOutputStream tar, String name, byte[] content) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        if (content != null) {
            entry.setSize(content.length);
        }
        tar.putArchiveEntry(entry);
        if (content != null) {
            tar.write(content);
        }
        tar.closeArchiveEntry();
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(entry.getKey()));
                zos.write(entry.getValue());
                zos.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                entries.put(entry.getName(), zis.readAllBytes());
            }
        }
        return entries;
    }
}
