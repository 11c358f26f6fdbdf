/*
 * Stand-in for the Transporter, the native service that holds the blobs and metadata.db of
 * "stream" repositories (the back end reaches it through TransporterService and SaaS2StreamUtils).
 * Usage: TransporterStandIn [port] [storage folder], defaults 9446 and ./transporter-data.
 * Plain TCP on 127.0.0.1, one connection per request: the client writes one framed Request (4-byte
 * big-endian length, then the message), the stand-in answers framed Status messages that echo the
 * request id until the state is final, then closes. What it keeps is described in BackupStore.
 * A BACKUP's point id is the BACKUP request's (signed) id, its parent point is folders[0].dst_parent
 * and its folder id folders[0].id; a CANCEL stops the running BACKUP with the same id.
 */
package com.company.stubs.transporter;

import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol.DownloadRequest;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.FoldersPair;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status.RepositoryContent.BackupSummary;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status.State;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class TransporterStandIn implements AutoCloseable {

    public static final int DEFAULT_PORT = 9446;
    /** The Transporter's "FLR session already exists". */
    private static final int FLR_SESSION_ALREADY_EXISTS = 13;
    private static final int BLOCK_SIZE = 64 * 1024;

    /** An open file-based session of one point (PREPARE_BACKUP until RELEASE_BACKUP). */
    private record Flr(String portal, String backupId, String pointId) {
    }

    /** A running BACKUP and the FIFO it reads. */
    private static final class Job {
        private final Path fifo;
        private volatile boolean cancelled;
        private volatile boolean opened;

        private Job(Path fifo) {
            this.fifo = fifo;
        }

        private InputStream open() throws IOException {
            InputStream in = Files.newInputStream(fifo);
            opened = true;
            return in;
        }

        /** A reader still waiting for a writer is released by opening and closing the write end. */
        private void cancel() {
            cancelled = true;
            if (!opened) {
                Thread release = new Thread(() -> {
                    try {
                        Files.newOutputStream(fifo, StandardOpenOption.WRITE).close();
                    } catch (IOException ignored) {
                        // the FIFO is already gone
                    }
                });
                release.setDaemon(true);
                release.start();
            }
        }
    }

    private final ServerSocket server;
    private final BackupStore store;
    private final Path pipes;
    private final Path tmp;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** FIFO per folder id, from PIPE_NAME until the BACKUP that reads it. */
    private final Map<String, Path> fifos = new ConcurrentHashMap<>();
    /** Running BACKUPs by request id. */
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /** Open file-based sessions by "backupId@pointId". */
    private final Map<String, Flr> sessions = new ConcurrentHashMap<>();

    public TransporterStandIn(int port, Path storage) throws IOException {
        this.store = new BackupStore(storage);
        this.pipes = Files.createDirectories(storage.resolve("pipes"));
        this.tmp = Files.createDirectories(storage.resolve("tmp"));
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        executor.execute(this::accept);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path storage = Path.of(args.length > 1 ? args[1] : "transporter-data");
        TransporterStandIn standIn = new TransporterStandIn(port, storage);
        System.out.println("Transporter stand-in on 127.0.0.1:" + standIn.getPort() + ", storage " + storage.toAbsolutePath());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        executor.shutdownNow();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                executor.execute(() -> serve(socket));
            } catch (IOException ex) {
                if (!server.isClosed()) {
                    log("accept failed: " + ex);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            OutputStream out = socket.getOutputStream();
            Request request = Request.parseFrom(ProtobufUtils.readProtobufDataFromInputStream(socket.getInputStream(), () -> true));
            Command command = Arrays.stream(Command.values()).filter(c -> c.getCode() == request.getCommand()).findFirst().orElse(null);
            log(command + " " + TextFormat.shortDebugString(request.toBuilder().clearToken()));
            Status.Builder reply;
            try {
                reply = command == null ? failed(ErrorCode.NOT_SUPPORTED.getCode()) : handle(command, request, out);
            } catch (Exception ex) {
                log(command + " " + request.getId() + " failed: " + ex);
                reply = failed(ErrorCode.INTERNAL_ERROR.getCode());
            }
            send(out, request, reply);
            log(command + " " + request.getId() + " -> " + reply.getState()
                    + (reply.hasError() ? " error " + reply.getError() : "")
                    + (reply.hasResponseDetails() ? " " + reply.getResponseDetails() : ""));
        } catch (IOException ex) {
            log("connection failed: " + ex);
        }
    }

    private Status.Builder handle(Command command, Request request, OutputStream out) throws Exception {
        return switch (command) {
            case PIPE_NAME -> pipeName(request);
            case BACKUP -> 0 != (request.getFlags() & PrimaryProtocolExtender.cleanupOperationMode()) ? cleanup(request) : backup(request, out);
            case CANCEL -> cancel(request);
            case READ_OBJECT -> readObject(request);
            case PREPARE_BACKUP -> prepare(request);
            case DOWNLOAD_FLR -> download(request, out);
            case LIST_FLR -> list(request);
            case RELEASE_BACKUP -> sessions.remove(request.getFlr().getFilebased()) == null
                    ? failed(ErrorCode.OBJECT_NOT_FOUND.getCode()) : completed();
            // the stand-in keeps whole entries per point and no diff bases, so there is nothing to drop
            case DELETE_BASES -> completed();
            default -> failed(ErrorCode.NOT_SUPPORTED.getCode());
        };
    }

    private Status.Builder pipeName(Request request) throws IOException, InterruptedException {
        Path fifo = pipes.resolve(UUID.randomUUID() + ".pipe").toAbsolutePath();
        Process mkfifo = new ProcessBuilder("mkfifo", fifo.toString()).redirectErrorStream(true).start();
        String output = new String(mkfifo.getInputStream().readAllBytes());
        if (mkfifo.waitFor() != 0) {
            throw new IOException("mkfifo failed: " + output);
        }
        Path earlier = fifos.put(request.getFolders(0).getId(), fifo);
        if (earlier != null) {
            Files.deleteIfExists(earlier);
        }
        return completed().setResponseDetails(fifo.toString());
    }

    private Status.Builder backup(Request request, OutputStream out) throws IOException {
        FoldersPair pair = request.getFolders(0);
        Path fifo = fifos.remove(pair.getId());
        if (fifo == null) {
            return failed(ErrorCode.OBJECT_NOT_FOUND.getCode());
        }
        Job job = new Job(fifo);
        jobs.put(request.getId(), job);
        try {
            send(out, request, Status.newBuilder().setState(State.ACCEPTED));
            boolean received;
            try (InputStream in = job.open()) {
                send(out, request, Status.newBuilder().setState(State.IN_PROGRESS));
                received = store.receive(request.getId(), in, () -> job.cancelled);
            } catch (IOException ex) {
                if (!job.cancelled) {
                    store.discard(request.getId());
                    throw ex;
                }
                received = false;
            }
            if (!received) {
                store.discard(request.getId());
                return Status.newBuilder().setState(State.CANCELLED);
            }
            store.commit(request.getId(), request.getTarget().getBackup().getId(), pair.getDstParent(), pair.getId(),
                    0 != (pair.getFlagsPort() & PrimaryProtocolExtender.diskMergeParentFlag()));
            return completed();
        } finally {
            jobs.remove(request.getId());
            Files.deleteIfExists(fifo);
        }
    }

    /** Drops what a failed BACKUP with this id left behind. */
    private Status.Builder cleanup(Request request) throws IOException {
        if (jobs.containsKey(request.getId())) {
            return failed(ErrorCode.OBJECT_IS_BUSY.getCode());
        }
        store.discard(request.getId());
        Path fifo = fifos.remove(request.getFolders(0).getId());
        if (fifo != null) {
            Files.deleteIfExists(fifo);
        }
        return completed();
    }

    private Status.Builder cancel(Request request) {
        Job job = jobs.get(request.getId());
        if (job == null) {
            log("CANCEL " + request.getId() + ": no running BACKUP with this id");
        } else {
            job.cancel();
        }
        return completed();
    }

    private Status.Builder readObject(Request request) throws IOException {
        String backupId = request.getSource().getBackup().getId();
        List<BackupStore.Point> points = store.points(backupId);
        Status.Builder status = completed();
        if (!points.isEmpty()) {
            BackupSummary.Builder summary = status.getRepositoryBuilder().addBackupsBuilder().setId(backupId);
            for (BackupStore.Point point : points) {
                summary.addPointsBuilder().setId(point.id()).setTimestamp(point.timestamp())
                        .addFoldersBuilder().setId(point.folder());
            }
        }
        return status;
    }

    private Status.Builder prepare(Request request) {
        String backupId = request.getSource().getBackup().getId();
        String pointId = request.getSource().getBackup().getPoints(0);
        if (!store.exists(backupId, pointId)) {
            return failed(ErrorCode.BACKUP_OBJECT_RP_MISSING.getCode());
        }
        Flr flr = new Flr(UUID.randomUUID().toString(), backupId, pointId);
        if (sessions.putIfAbsent(backupId + "@" + pointId, flr) != null) {
            return failed(FLR_SESSION_ALREADY_EXISTS);
        }
        Status.Builder status = completed();
        status.getFlrBuilder().getFilebasedBuilder().setPortal(flr.portal()).addTargetsBuilder().setId(pointId);
        return status;
    }

    /** The asked subpaths as one zip, sent in blocks. */
    private Status.Builder download(Request request, OutputStream out) throws IOException {
        DownloadRequest download = request.getFlr().getDownload();
        Flr flr = session(download.getPortal());
        if (flr == null) {
            return failed(ErrorCode.OBJECT_NOT_FOUND.getCode());
        }
        Path zip = Files.createTempFile(tmp, "flr", ".zip");
        try {
            try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zip))) {
                Set<String> names = new HashSet<>();
                for (DownloadRequest.Location location : download.getLocationsList()) {
                    if (!flr.pointId().equals(location.getTarget().getItem())) {
                        return failed(ErrorCode.OBJECT_NOT_FOUND.getCode());
                    }
                    for (String subpath : location.getSubpathsList()) {
                        Map<String, Path> files = store.files(flr.backupId(), flr.pointId(), subpath);
                        if (files == null) {
                            return failed(ErrorCode.OBJECT_NOT_FOUND.getCode());
                        }
                        for (Map.Entry<String, Path> file : files.entrySet()) {
                            if (names.add(file.getKey())) {
                                zos.putNextEntry(new ZipEntry(file.getKey()));
                                Files.copy(file.getValue(), zos);
                                zos.closeEntry();
                            }
                        }
                    }
                }
            }
            try (InputStream in = Files.newInputStream(zip)) {
                byte[] block;
                while ((block = in.readNBytes(BLOCK_SIZE)).length > 0) {
                    send(out, request, Status.newBuilder().setState(State.IN_PROGRESS).setBlock(ByteString.copyFrom(block)));
                }
            }
            return completed();
        } finally {
            Files.deleteIfExists(zip);
        }
    }

    /** The names below the subpath, one a line. */
    private Status.Builder list(Request request) throws IOException {
        Flr flr = session(request.getFlr().getList().getPortal());
        if (flr == null) {
            return failed(ErrorCode.OBJECT_NOT_FOUND.getCode());
        }
        return completed().setResponseDetails(String.join("\n",
                store.list(flr.backupId(), flr.pointId(), request.getFlr().getList().getSubpath())));
    }

    private Flr session(String portal) {
        return sessions.values().stream().filter(flr -> flr.portal().equals(portal)).findFirst().orElse(null);
    }

    private static Status.Builder completed() {
        return Status.newBuilder().setState(State.COMPLETED);
    }

    private static Status.Builder failed(int error) {
        return Status.newBuilder().setState(State.FAILED).setError(error);
    }

    private static void send(OutputStream out, Request request, Status.Builder status) throws IOException {
        byte[] data = status.setId(request.getId()).build().toByteArray();
        out.write(ByteBuffer.allocate(Integer.BYTES + data.length).putInt(data.length).put(data).array());
        out.flush();
    }

    private static void log(String line) {
        System.out.println(Instant.now() + " [transporter] " + line);
    }
}
