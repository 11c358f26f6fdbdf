/*
 * Starts the back end on JSON-line requests (protobuf JsonFormat, one Request a line) read from the
 * file named by the first argument, or from stdin. It builds the Spring context from the com.company
 * packages on the class path, hands each request to the entry whose isMyMessage accepts it and runs
 * it on that entry's pool. It waits for each answer up to the entry's timeout and then goes on with
 * the next line, so a later CANCEL line with the same id reaches a running job; while a job runs its
 * polled state and progress go to stderr. Every final Status is printed on stdout as one JSON line
 * (a CANCEL answers null, so the cancelled session's status is printed for it), as are the statuses
 * a handler streams to the response listener. A line that is not a Request answers FAILED with
 * PROTOCOL_ERROR, a request no entry accepts FAILED with NOT_SUPPORTED. Exits 0 only if every
 * request ended COMPLETED or CANCELLED. -Dkey=value overrides the packaged properties.
 */
package com.company.core;

import com.company.core.entry.AbstractEntry;
import com.company.product.util.TempPathUtils;
import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.company.util.message.handler.MessageHandlerConfig;
import com.company.util.resources.SharedResourcesProducer;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        int code;
        try (InputStream in = args.length > 0 ? Files.newInputStream(Path.of(args[0])) : System.in) {
            code = run(in, System.out);
        }
        System.exit(code);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static int run(InputStream in, PrintStream out) throws IOException, InterruptedException {
        // reports to stderr what it cleaned
        TempPathUtils.prepareOnStartup(System.getProperty("tempPath"),
                new File(new File(System.getProperty("java.home")).getParentFile(), "tmp"));

        JsonFormat.Printer printer = JsonFormat.printer().omittingInsignificantWhitespace();
        SharedResourcesProducer<Status> resources = () -> status -> out.println(toJson(printer, status));
        Map<AbstractEntry, ExecutorService> pools = new HashMap<>();
        List<Job> pending = new ArrayList<>();
        boolean success = true;
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.company")) {
            Collection<AbstractEntry> entries = context.getBeansOfType(AbstractEntry.class).values();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            int number = 0;
            while (Objects.nonNull(line = reader.readLine())) {
                number++;
                if (line.isBlank()) {
                    continue;
                }
                Request.Builder builder = Request.newBuilder();
                try {
                    JsonFormat.parser().merge(line, builder);
                } catch (InvalidProtocolBufferException ex) {
                    // Answered under the id read before the fault, else under the line number.
                    System.err.printf("Line %d is not a request: %s%n", number, ex.getMessage());
                    out.println(toJson(printer, Status.newBuilder().setId(builder.getId().isEmpty() ? String.valueOf(number)
                            : builder.getId()).setState(Status.State.FAILED).setError(ErrorCode.PROTOCOL_ERROR.getCode()).build()));
                    success = false;
                    continue;
                }
                Request request = builder.build();
                AbstractEntry entry = entries.stream().filter(e -> e.isMyMessage(request)).findFirst().orElse(null);
                if (Objects.isNull(entry)) {
                    System.err.printf("No entry accepts request \"%s\"%n", request.getId());
                    out.println(toJson(printer, ProtobufUtils.prepareStatus(request, Status.State.FAILED).toBuilder()
                            .setError(ErrorCode.NOT_SUPPORTED.getCode()).build()));
                    success = false;
                    continue;
                }
                ExecutorService pool = pools.computeIfAbsent(entry, e -> newPool(e.getConfig()));
                Job job = new Job(request, entry, pool.submit(() -> entry.processMessage(request, resources)));
                if (job.await(resources) && !job.cancelsOneOf(pending)) {
                    success &= job.print(out, printer, resources);
                } else {
                    pending.add(job);
                }
            }
            for (Job job : pending) {
                while (!job.await(resources)) {
                    // polled and reported by await
                }
                success &= job.print(out, printer, resources);
            }
            entries.forEach(AbstractEntry::shutdown);
        } finally {
            pools.values().forEach(ExecutorService::shutdown);
        }
        return success ? 0 : 1;
    }

    private static ExecutorService newPool(MessageHandlerConfig config) {
        int threads = Objects.requireNonNullElse(config.getThreadMaxNumber(), Runtime.getRuntime().availableProcessors());
        return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(config.getQueueCapacity()));
    }

    private static String toJson(JsonFormat.Printer printer, Status status) {
        try {
            return printer.print(status);
        } catch (InvalidProtocolBufferException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private record Job(Request request, AbstractEntry entry, Future<Status> future) {

        /**
         * Waits up to the entry's timeout; if the job still runs, prints its polled state and
         * progress to stderr and returns false.
         */
        boolean await(SharedResourcesProducer<Status> resources) throws InterruptedException {
            try {
                future.get(entry.getConfig().getTimeoutMillis(), TimeUnit.MILLISECONDS);
                return true;
            } catch (TimeoutException ex) {
                Status status = entry.getMessageProcessStatus(request, resources);
                System.err.printf("%s: %s %.2f%%%n", request.getId(), status.getState(), status.getProgress() / 100.0);
                return false;
            } catch (ExecutionException ex) {
                ex.getCause().printStackTrace();
                return true;
            }
        }

        /**
         * A CANCEL answers null at once; it is printed after the job it cancels has ended.
         */
        boolean cancelsOneOf(List<Job> jobs) {
            return Objects.equals(Future.State.SUCCESS, future.state()) && Objects.isNull(future.resultNow())
                    && jobs.stream().anyMatch(job -> Objects.equals(job.request().getId(), request.getId()));
        }

        /**
         * Prints the final status and tells whether it is COMPLETED or CANCELLED.
         */
        boolean print(PrintStream out, JsonFormat.Printer printer, SharedResourcesProducer<Status> resources) {
            Status status = Objects.equals(Future.State.SUCCESS, future.state())
                    ? future.resultNow() : ProtobufUtils.prepareStatus(request, Status.State.FAILED);
            if (Objects.isNull(status)) {
                status = entry.getMessageProcessStatus(request, resources);
            }
            out.println(toJson(printer, status));
            return Objects.equals(Status.State.COMPLETED, status.getState())
                    || Objects.equals(Status.State.CANCELLED, status.getState());
        }
    }
}
