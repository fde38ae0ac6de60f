/*
 * Streams an update package from an input stream into a target file while hashing it with SHA-256
 * and enforcing a byte ceiling. The file is kept only when the final size and digest both match
 * what the caller expected. The Monitor lets the caller abort between chunks through check and
 * receives the running byte total through progress. Any exception, including one thrown by check,
 * deletes the partial file in the finally block.
 */
package rocks.aston.doudoutv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

final class UpdateFiles {
    interface Monitor {
        void check() throws IOException;
        void progress(long bytesRead);
    }

    static void copyChecked(
            InputStream input, File target, long expectedBytes, String expectedSha256, Monitor monitor
    ) throws Exception {
        boolean complete = false;
        try (FileOutputStream output = new FileOutputStream(target)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32 * 1024];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                monitor.check();
                total += read;
                // The limit is checked before writing, so the file never holds more than
                // expectedBytes.
                if (total > expectedBytes || total > UpdatePolicy.MAX_APK_BYTES) {
                    throw new IOException("安装包超过预期大小");
                }
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                monitor.progress(total);
            }
            monitor.check();
            // Forces the bytes to storage before the file can be reported complete.
            output.getFD().sync();
            if (total != expectedBytes || !UpdatePolicy.hex(digest.digest()).equals(expectedSha256)) {
                throw new IOException("安装包完整性校验失败");
            }
            complete = true;
        } finally {
            if (!complete) target.delete();
        }
    }
}
