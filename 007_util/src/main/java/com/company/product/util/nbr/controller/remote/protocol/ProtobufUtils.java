/*
 * Protocol messages on a socket: each frame is a 4-byte big-endian length followed by the
 * message bytes.
 */
package com.company.product.util.nbr.controller.remote.protocol;

import com.company.util.worker.DataChannelAvailabilityChecker;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import lombok.experimental.UtilityClass;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

@UtilityClass
public final class ProtobufUtils {

    private static final int LENGTH_BYTES = Integer.BYTES;

    public static Status prepareStatus(Request request, Status.State state) {
        return Status.newBuilder().setId(request.getId()).setState(state).build();
    }

    public static byte[] encodeToByteArray(Request request) {
        byte[] data = request.toByteArray();
        return ByteBuffer.allocate(LENGTH_BYTES + data.length).putInt(data.length).put(data).array();
    }

    public static Status decodeToProtobufStatus(byte[] data) throws InvalidProtocolBufferException {
        return Status.parseFrom(data);
    }

    /**
     * Reads one frame and returns its message bytes. A read timeout of the socket is waited out
     * while the checker says the channel can be reached; once it says no, null is returned. The
     * end of the stream throws EOFException.
     */
    public static byte[] readProtobufDataFromInputStream(InputStream in, DataChannelAvailabilityChecker checker) throws IOException {
        byte[] length = new byte[LENGTH_BYTES];
        if (!readFully(in, length, checker)) {
            return null;
        }
        byte[] data = new byte[ByteBuffer.wrap(length).getInt()];
        if (!readFully(in, data, checker)) {
            return null;
        }
        return data;
    }

    private static boolean readFully(InputStream in, byte[] buffer, DataChannelAvailabilityChecker checker) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            try {
                int read = in.read(buffer, offset, buffer.length - offset);
                if (read < 0) {
                    throw new EOFException("The data channel was closed after " + offset + " of " + buffer.length + " bytes");
                }
                offset += read;
            } catch (SocketTimeoutException ex) {
                if (!checker.dataChannelCanBeReachable()) {
                    return false;
                }
            }
        }
        return true;
    }
}
