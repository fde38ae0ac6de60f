/*
 * Tests the static update rules: which release data is accepted, the order of download sources and
 * the accepted proxy form. It also covers whether a downloaded archive matches the installed app
 * and when an automatic check is due. Each rule is checked by accepting one case, then changing
 * one input at a time to show it is refused.
 */
package rocks.aston.doudoutv;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class UpdatePolicyTest {
    /**
     * A fixed 64-character hex digest, so the cases vary every input except the hash.
     */
    private static final String SHA = "ab".repeat(32);
    /**
     * A release URL whose repository, tag and file name all match version 0.1.46; the variants
     * below each change one part of it.
     */
    private static final String URL = "https://github.com/" + UpdatePolicy.REPOSITORY
            + "/releases/download/v0.1.46/doudou-tv-0.1.46.apk";

    /**
     * Fixes the digest and the last three arguments, which the cases treat as the installed app:
     * package rocks.aston.doudoutv, code 46, name 0.1.45.
     */
    private static void validate(String packageName, int code, String name, int api, long size,
                                 String url) {
        UpdatePolicy.validate(packageName, code, name, api, size, SHA, url,
                "rocks.aston.doudoutv", 46, "0.1.45");
    }

    @Test
    public void validateRefusesAllButTheExactNewerRelease() {
        // Build 47 named 0.1.46, for API 23, one byte long and from the matching URL, is accepted.
        validate("rocks.aston.doudoutv", 47, "0.1.46", 23, 1, URL);
        // The same build passes only with the same name; it is then not offered.
        validate("rocks.aston.doudoutv", 46, "0.1.45", 23, 1,
                URL.replace("0.1.46", "0.1.45"));
        // Refused: code 46 with a newer name, another package, a two-part name, API 22, and one
        // byte over MAX_APK_BYTES.
        assertThrows(IllegalArgumentException.class,
                () -> validate("rocks.aston.doudoutv", 46, "0.1.46", 23, 1, URL));
        assertThrows(IllegalArgumentException.class,
                () -> validate("rocks.aston.other", 47, "0.1.46", 23, 1, URL));
        assertThrows(IllegalArgumentException.class,
                () -> validate("rocks.aston.doudoutv", 47, "0.1", 23, 1, URL));
        assertThrows(IllegalArgumentException.class,
                () -> validate("rocks.aston.doudoutv", 47, "0.1.46", 22, 1, URL));
        assertThrows(IllegalArgumentException.class, () -> validate("rocks.aston.doudoutv", 47,
                "0.1.46", 23, UpdatePolicy.MAX_APK_BYTES + 1, URL));
        // Each URL breaks one rule: plain http, an explicit port, a query string, or a file name
        // that disagrees with the name 0.1.46.
        for (String url : new String[] {URL.replace("https:", "http:"),
                URL.replace("github.com", "github.com:8443"), URL + "?x=1",
                URL.replace("0.1.46.apk", "0.1.47.apk")}) {
            assertThrows(IllegalArgumentException.class,
                    () -> validate("rocks.aston.doudoutv", 47, "0.1.46", 23, 1, url));
        }
    }

    @Test
    public void sourcesPutTheProxyFirst() {
        // The proxy is trimmed of spaces and put before the full URL, with the direct URL kept as
        // the second choice; an empty proxy leaves only the direct URL.
        assertArrayEquals(new String[] {"https://proxy.test/a/https://x.test/f", "https://x.test/f"},
                UpdatePolicy.sources("https://x.test/f", " https://proxy.test/a "));
        assertArrayEquals(new String[] {"https://x.test/f"},
                UpdatePolicy.sources("https://x.test/f", ""));
        assertEquals("https://proxy.test/", UpdatePolicy.proxyPrefix("https://proxy.test/"));
        // Refused proxies: plain http, a user name, a query string and an empty host.
        for (String proxy : new String[] {"http://proxy.test/", "https://u@proxy.test/",
                "https://proxy.test/?a", "https:///a"}) {
            assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.proxyPrefix(proxy));
        }
    }

    @Test
    public void matchingArchiveNeedsTheExpectedVersionAndTheSameSignatures() {
        String[] installed = {"01", "02"};
        // Signatures are compared regardless of order: the archive's 02, 01 matches the installed
        // 01, 02.
        assertTrue(UpdatePolicy.matchingArchive("p", 46, "p", 47, "0.1.46", 47, "0.1.46",
                installed, new String[] {"02", "01"}));
        // Each false case changes one thing: the archive's name, package or code, a missing
        // signature, or no signatures on either side.
        assertFalse(UpdatePolicy.matchingArchive("p", 46, "p", 47, "0.1.45", 47, "0.1.46",
                installed, installed));
        assertFalse(UpdatePolicy.matchingArchive("p", 46, "q", 47, "0.1.46", 47, "0.1.46",
                installed, installed));
        assertFalse(UpdatePolicy.matchingArchive("p", 46, "p", 48, "0.1.46", 47, "0.1.46",
                installed, installed));
        assertFalse(UpdatePolicy.matchingArchive("p", 46, "p", 47, "0.1.46", 47, "0.1.46",
                installed, new String[] {"01"}));
        assertFalse(UpdatePolicy.matchingArchive("p", 46, "p", 47, "0.1.46", 47, "0.1.46",
                new String[0], new String[0]));
        // Each byte becomes two lowercase hex digits, with -1 read as ff.
        assertEquals("00ff7f", UpdatePolicy.hex(new byte[] {0, -1, 127}));
    }

    @Test
    public void automaticCheckIsDueDailyOrAfterAClockChange() {
        long now = 10 * UpdatePolicy.CHECK_INTERVAL;
        // A check is due when none was ever made, when the last check lies in the future as after
        // a clock change, or when exactly one interval has passed; one millisecond less is not
        // due.
        assertTrue(UpdatePolicy.automaticCheckDue(now, 0));
        assertTrue(UpdatePolicy.automaticCheckDue(now, now + 1));
        assertTrue(UpdatePolicy.automaticCheckDue(now, now - UpdatePolicy.CHECK_INTERVAL));
        assertFalse(UpdatePolicy.automaticCheckDue(now, now - UpdatePolicy.CHECK_INTERVAL + 1));
    }
}
