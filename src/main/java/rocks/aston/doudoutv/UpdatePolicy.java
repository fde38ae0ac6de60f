/*
 * Static checks and helpers for the self-update flow. They build download source lists with an
 * optional HTTPS proxy prefix and validate manifest fields against the installed build. They also
 * compare a downloaded archive's package, version and signing certificates with expectations,
 * hex-encode digests and decide when an automatic check is due. proxyPrefix and validate reject
 * input by throwing IllegalArgumentException, while matchingArchive and automaticCheckDue return
 * booleans.
 */
package rocks.aston.doudoutv;

import android.os.Build;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;

final class UpdatePolicy {
    static final String REPOSITORY = "example-owner/doudou-tv-releases";
    static final String MANIFEST = "https://raw.githubusercontent.com/" + REPOSITORY + "/main/update.json";
    /**
     * 100 MiB, or 104,857,600 bytes, which is also the ceiling UpdateFiles enforces while copying.
     */
    static final long MAX_APK_BYTES = 100L * 1024L * 1024L;
    /**
     * 24 hours in milliseconds, or 86,400,000.
     */
    static final long CHECK_INTERVAL = 24L * 60L * 60L * 1000L;
    static final String DEFAULT_PROXY = "https://ghfast.top/";

    static String proxyPrefix(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        String prefix = value.trim();
        URI uri = URI.create(prefix);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("请输入 HTTPS 代理地址，或留空使用 GitHub 直连");
        }
        return prefix.endsWith("/") ? prefix : prefix + "/";
    }

    /**
     * The proxied URL comes first and the canonical URL serves as the fallback.
     */
    static String[] sources(String canonical, String proxy) {
        String prefix = proxyPrefix(proxy);
        if (prefix.isEmpty()) return new String[] {canonical};
        return new String[] {prefix + canonical, canonical};
    }

    static void validate(
            String packageName, int versionCode, String versionName, int minSupportedApiCode,
            long apkSize, String sha256, String downloadUrl, String currentPackage, int currentVersionCode,
            String currentVersionName
    ) {
        // An equal code with an identical name accepts the installed build again. Anything older
        // is rejected as a stale manifest.
        boolean newerBuild = versionCode > currentVersionCode;
        boolean sameBuild = versionCode == currentVersionCode && currentVersionName.equals(versionName);
        if (!newerBuild && !sameBuild) {
            throw new IllegalArgumentException("更新信息尚未刷新或版本不一致，请稍后重试");
        }
        if (!currentPackage.equals(packageName) || versionCode <= 0
                || versionName == null || !versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9.-]+)?")) {
            throw new IllegalArgumentException("版本信息不完整或不匹配");
        }
        if (minSupportedApiCode < Build.VERSION_CODES.M || apkSize <= 0 || apkSize > MAX_APK_BYTES
                || sha256 == null || !sha256.matches("[a-fA-F0-9]{64}")) {
            throw new IllegalArgumentException("版本信息不完整或不匹配");
        }
        URI uri = URI.create(downloadUrl);
        String path = uri.getRawPath();
        // Pins the URL to a release tag, so version 1.2.3 needs path
        // /REPOSITORY/releases/download/v1.2.3/doudou-tv-1.2.3.apk on github.com with no explicit
        // port.
        String expected = "/" + REPOSITORY + "/releases/download/v" + versionName + "/";
        if (!"https".equals(uri.getScheme()) || !"github.com".equals(uri.getHost())
                || uri.getRawUserInfo() != null || uri.getPort() != -1 || uri.getRawQuery() != null
                || uri.getRawFragment() != null || path == null
                || !path.equals(expected + "doudou-tv-" + versionName + ".apk")) {
            throw new IllegalArgumentException("安装包地址不是豆逗公开发行文件");
        }
    }

    static boolean matchingArchive(
            String packageName, int currentVersionCode, String archivePackage, int archiveVersionCode,
            String archiveVersionName, int expectedVersionCode, String expectedVersionName,
            String[] currentSignatures, String[] archiveSignatures
    ) {
        // The archive must be strictly newer than the installed build and must match the expected
        // code and name. Both signature sets must be non-empty and the same size.
        if (!packageName.equals(archivePackage) || archiveVersionCode <= currentVersionCode
                || archiveVersionCode != expectedVersionCode || !expectedVersionName.equals(archiveVersionName)
                || currentSignatures == null || archiveSignatures == null
                || currentSignatures.length == 0 || currentSignatures.length != archiveSignatures.length) {
            return false;
        }
        // Sorting copies makes the comparison order-independent and leaves the callers' arrays
        // untouched.
        String[] current = currentSignatures.clone();
        String[] archive = archiveSignatures.clone();
        Arrays.sort(current);
        Arrays.sort(archive);
        return Arrays.equals(current, archive);
    }

    static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking maps signed bytes to 0–255, so -1 becomes "ff".
            output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return output.toString();
    }

    static boolean automaticCheckDue(long nowMillis, long previousCheck) {
        // A zero or negative timestamp, or one later than now, counts as due.
        return previousCheck <= 0 || previousCheck > nowMillis
                || nowMillis - previousCheck >= CHECK_INTERVAL;
    }
}
