/*
 * Checks the reader's helpers without starting the service. These are the OFDCache key builders
 * and their uid lookup over the shared EHcache singleton, ZipUtil's in-place rewrite of an OFD
 * package, PKCS12Tools on a keystore made with the JDK's keytool, and HmacSha1Util's REST
 * signature against fixed expected strings. Files are written only under a JUnit temporary
 * directory.
 */
package com.weldanex.reader;

import static org.assertj.core.api.Assertions.assertThat;

import com.weldanex.reader.model.cache.MemoryData;
import com.weldanex.reader.model.cache.OFDCache;
import com.weldanex.reader.ses.cert.PKCS12Tools;
import com.weldanex.reader.util.EHcacheUtil;
import com.weldanex.reader.util.ZipUtil;
import com.weldanex.reader.util.jitUtil.HmacSha1Util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules the jobs rest on: cache keys, the package rewrite, and the signing tools.
 */
class ReaderRulesTest {

    /**
     * A fresh directory for each test, removed by JUnit afterwards, so the copied package and
     * generated keystore stay out of the source tree.
     */
    @TempDir
    Path dir;

    @Test
    void cacheKeysFollowTheRulesTheirReadersUse() {
        String uid = "0a1b2c3d4e5f60718293a4b5c6d7e8f9";
        // The font key is the prefix, then the uid, then the index appended as text.
        assertThat(OFDCache.getShadeFontMaxIDKey(uid, 0)).isEqualTo("SHADE_FONT_MAX_ID_" + uid + 0);
        assertThat(OFDCache.getShadeImageMaxIDKey(uid, 0)).isNotEqualTo(OFDCache.getShadeFontMaxIDKey(uid, 0));
        // The area key must not put the index before the uid.
        assertThat(OFDCache.getShadeAreaKey(uid, 1)).isNotEqualTo("SHADE_AREA_" + 1 + uid);
        assertThat(OFDCache.getShadeDocKey(uid, 1)).isNotEqualTo(OFDCache.getShadeAreaKey(uid, 1));

        // The cache is a process-wide singleton, so other tests may leave keys in it. The
        // exact-match check below holds only because none of those keys uses this uid.
        EHcacheUtil cache = EHcacheUtil.getInstance();
        cache.put(OFDCache.getOFDFileNameKey(uid), "a.ofd");
        cache.put(OFDCache.getShadeFontMaxIDKey(uid, 0), "22");
        cache.put(uid + "Doc_0/Res/Img_lock.png", new byte[0]);
        cache.put(OFDCache.getOFDFileNameKey("another-session"), "b.ofd");
        // A key built by plain concatenation with the uid is found too, and the key of
        // another-session is not.
        assertThat(OFDCache.getKeysByUUID(uid)).containsExactlyInAnyOrder(OFDCache.getOFDFileNameKey(uid),
                OFDCache.getShadeFontMaxIDKey(uid, 0), uid + "Doc_0/Res/Img_lock.png");
    }

    @Test
    void packageRewriteReplacesAddsAndKeepsEntries() throws Exception {
        Path ofd = dir.resolve("doc.ofd");
        Files.copy(Paths.get("src/main/resources/static/sc-reader_demo.ofd"), ofd, StandardCopyOption.REPLACE_EXISTING);
        byte[] page = ZipUtil.getBytesByBytesAndFileName(ofd.toString(), "Doc_0/Pages/Page_1/Content.xml");

        // One change replaces an existing entry and one adds a new entry. The LinkedHashMap keeps
        // them in insertion order.
        Map<String, MemoryData> changes = new LinkedHashMap<>();
        changes.put("OFD.xml", new MemoryData(MemoryData.DataType.TEXT, "<OFD/>".getBytes(StandardCharsets.UTF_8)));
        changes.put("Doc_0/Signs/Signatures.xml", new MemoryData(MemoryData.DataType.TEXT, "<Signatures/>".getBytes()));
        ZipUtil.putMemoryDataToOFDFile(ofd.toString(), changes);
        Path attach = Files.write(dir.resolve("attach.ofd"), new byte[] {7, 8});
        // Adds an entry whose bytes come from a file on disk, here the two bytes 7 and 8.
        ZipUtil.putFileToOFD(ofd.toString(), "Attachs/attach.ofd", attach.toString());

        assertThat(ZipUtil.getBytesByBytesAndFileName(ofd.toString(), "OFD.xml")).isEqualTo("<OFD/>".getBytes());
        assertThat(ZipUtil.getBytesByBytesAndFileName(ofd.toString(), "Doc_0/Signs/Signatures.xml"))
                .isEqualTo("<Signatures/>".getBytes());
        assertThat(ZipUtil.getBytesByBytesAndFileName(ofd.toString(), "Attachs/attach.ofd")).containsExactly(7, 8);
        // An untouched page must come back byte for byte after both rewrites.
        assertThat(ZipUtil.getBytesByBytesAndFileName(ofd.toString(), "Doc_0/Pages/Page_1/Content.xml"))
                .isEqualTo(page);
        // A missing entry reads as null rather than throwing.
        assertThat(ZipUtil.getBytesByBytesAndFileName(ofd.toString(), "Doc_0/none.xml")).isNull();
    }

    @Test
    void pkcs12ToolsLoadKeyCertificateAndAliases() throws Exception {
        Path p12 = dir.resolve("signer.p12");
        Path cert = dir.resolve("signer.cer");
        // keytool is taken from the running JDK's bin directory, so the test does not depend on
        // PATH.
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        // Makes a 2048-bit RSA key pair with a self-signed certificate in a PKCS12 store. The
        // export then writes that certificate in PEM form, as -rfc asks.
        run(keytool, "-genkeypair", "-alias", "signer", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Reader Signer",
                "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", "changeit", "-validity", "30");
        run(keytool, "-exportcert", "-rfc", "-alias", "signer", "-keystore", p12.toString(), "-storepass", "changeit",
                "-file", cert.toString());

        assertThat(PKCS12Tools.loadPrivateKey(p12.toString(), "changeit", "signer").getAlgorithm()).isEqualTo("RSA");
        // An unknown alias gives null rather than an exception.
        assertThat(PKCS12Tools.loadPrivateKey(p12.toString(), "changeit", "absent")).isNull();
        X509Certificate certificate = (X509Certificate) PKCS12Tools.loadCertificate(cert.toString());
        assertThat(certificate.getSubjectX500Principal().getName()).isEqualTo("CN=Reader Signer");
        assertThat(Collections.list(PKCS12Tools.listAliases(p12.toString(), "changeit"))).containsExactly("signer");
    }

    @Test
    void restSignatureIsHmacSha1OfTheHeaderLines() throws Exception {
        Map<String, String> headers = Map.of("af-access-id", "AK-1001", "af-date", "Thu, 17 Dec 2026 08:00:00 GMT");
        // The second case covers an empty header map with a null body.
        assertThat(HmacSha1Util.sign4Rest(headers, new byte[0], "secret-key")).isEqualTo("+c93HgKB80QfoJNv85wwRYMdhuY=");
        assertThat(HmacSha1Util.sign4Rest(Map.of(), null, "secret-key")).isEqualTo("bZHg4MTCSBs6ph6fxJbjwV6xrfy=");
    }

    private static void run(String... command) throws Exception {
        // Merging stderr into stdout lets one read drain all output, so the process cannot stall
        // on a full pipe. The output becomes the assertion's description when the exit code is not
        // zero.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertThat(process.waitFor()).as(output).isZero();
    }
}
