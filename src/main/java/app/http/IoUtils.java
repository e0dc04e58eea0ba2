/*
 * Copies bytes between streams in 8 KB chunks and moves files, wrapping stream failures in checked
 * exceptions that tell reads from writes. copy is the core: moveFile uses it as the fallback when
 * rename fails. readToString uses it to fill a byte buffer, then unwraps the exceptions back to
 * IOException for its own callers.
 */
package app.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
    Копирование потоков и файлов. Ошибки чтения и записи различаются по типу исключения, чтобы
    вызывающий код мог выбрать код ошибки.
 */

public final class IoUtils {
    /**
     * copy calls only onProgress, once per chunk, with that chunk's size rather than a running
     * total.
     */
    public interface ProgressListener {
        void onTotalBytes(long bytes);

        void onProgress(long bytes);
    }

    /**
     * Not an IOException, so callers can catch it apart from the IOExceptions of their own calls.
     */
    public static class WrappedIoException extends Exception {
        public WrappedIoException(Throwable cause) {
            super(cause);
        }
    }

    public static class ReadException extends WrappedIoException {
        public ReadException(IOException cause) {
            super(cause);
        }
    }

    public static class WriteException extends WrappedIoException {
        public WriteException(IOException cause) {
            super(cause);
        }
    }

    public static class StreamException extends WrappedIoException {
        public StreamException(Throwable cause) {
            super(cause);
        }
    }

    private IoUtils() {
    }

    /**
     * Copies to the end of in and closes neither stream. The listener, which may be null, gets the
     * size of each chunk written.
     */
    public static long copy(InputStream in, OutputStream out, ProgressListener listener) throws ReadException, WriteException {
        // The loop ends only at end of stream, when read returns a negative count; a read of zero
        // bytes writes nothing and goes round again.
        byte[] buffer = new byte[8192];
        long total = 0;
        while (true) {
            int count;
            try {
                count = in.read(buffer);
            } catch (IOException e) {
                throw new ReadException(e);
            }
            if (count < 0)
                return total;
            try {
                out.write(buffer, 0, count);
            } catch (IOException e) {
                throw new WriteException(e);
            }
            total += count;
            if (listener != null)
                listener.onProgress(count);
        }
    }

    /**
     * Creates the parent directory of dest. Falls back to copy and delete when rename fails, as it
     * does across file systems.
     */
    public static boolean moveFile(File src, File dest) {
        File parent = dest.getParentFile();
        // If a missing parent can't be created, the move fails before src is touched.
        if (parent != null && !parent.exists() && !parent.mkdirs())
            return false;
        if (src.renameTo(dest))
            return true;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out, null);
        } catch (IOException | WrappedIoException e) {
            // A failed copy deletes the partly written dest, and src stays in place.
            dest.delete();
            return false;
        }
        // After a good copy the result is whether src could be deleted, so false here means both
        // files exist.
        return src.delete();
    }

    /**
     * Reads to the end as UTF-8; lengthHint, -1 when unknown, only sizes the first buffer.
     */
    public static String readToString(InputStream in, int lengthHint) throws IOException {
        // A hint of zero or less starts the buffer at 1024 bytes; the buffer grows as needed
        // either way.
        ByteArrayOutputStream out = new ByteArrayOutputStream(lengthHint > 0 ? lengthHint : 1024);
        try {
            copy(in, out, null);
        } catch (ReadException e) {
            // The cast holds because ReadException and WriteException are only ever built from an
            // IOException.
            throw (IOException) e.getCause();
        } catch (WriteException e) {
            throw (IOException) e.getCause();
        }
        return out.toString("UTF-8");
    }
}
