/*
 * Checks that copyChecked refuses a download larger than its limit. A 10-byte stream against a
 * limit of 9 must raise an IOException with the expected message. It must also leave no target
 * file, even though createTempFile made one before the copy.
 */
package rocks.aston.doudoutv;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

public class UpdateFilesTest {
    @Test
    public void oversizedDownloadStopsAndLeavesNoFile() throws Exception {
        File target = File.createTempFile("update", ".apk");
        IOException oversized = assertThrows(IOException.class, () -> UpdateFiles.copyChecked(
                new ByteArrayInputStream(new byte[10]), target, 9, "00".repeat(32),
                new UpdateFiles.Monitor() {
                    @Override
                    public void check() {}

                    @Override
                    public void progress(long bytesRead) {}
                }));
        assertEquals("安装包超过预期大小", oversized.getMessage());
        assertFalse(target.exists());
    }
}
