/*
 * Output stream over a Windows named pipe handle opened through kernel32; close releases the
 * handle.
 */
package com.company.core.data;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class NamedPipeOutputStream extends OutputStream {
    private final WinNT.HANDLE handle;

    public NamedPipeOutputStream(WinNT.HANDLE handle) {
        this.handle = handle;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // WriteFile takes no offset, so a non-zero offset copies the range into a new array
        // starting at index 0; at offset 0 the caller's array is used as is.
        byte[] data = off == 0 ? b : Arrays.copyOfRange(b, off, off + len);
        int done = 0;
        // WriteFile may write fewer bytes than asked, so the unwritten tail is resent until done
        // reaches len; e.g. len 100 with 60 written sends the last 40 from index 60.
        while (done < len) {
            byte[] chunk = done == 0 ? data : Arrays.copyOfRange(data, done, len);
            IntByReference written = new IntByReference();
            // A false return becomes an IOException carrying the Win32 last-error code.
            if (!Kernel32.INSTANCE.WriteFile(handle, chunk, len - done, written, null)) {
                throw new IOException("WriteFile to named pipe failed, error " + Kernel32.INSTANCE.GetLastError());
            }
            done += written.getValue();
        }
    }

    @Override
    public void flush() throws IOException {
        if (!Kernel32.INSTANCE.FlushFileBuffers(handle)) {
            throw new IOException("FlushFileBuffers on named pipe failed, error " + Kernel32.INSTANCE.GetLastError());
        }
    }

    @Override
    public void close() {
        // The result of CloseHandle is ignored, so close never throws.
        Kernel32.INSTANCE.CloseHandle(handle);
    }
}
