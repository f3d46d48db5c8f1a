package com.weldanex.reader;

import static org.assertj.core.api.Assertions.assertThat;

import com.weldanex.reader.config.TempFileDeleteSchedule;
import com.weldanex.reader.constants.Constants;
import com.weldanex.reader.model.cache.MemoryData;
import com.weldanex.reader.model.cache.OFDAttach;
import com.weldanex.reader.model.cache.OFDCache;
import com.weldanex.reader.util.AESUtil;
import com.weldanex.reader.util.EHcacheUtil;
import com.weldanex.reader.util.ZipUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The reader's file-session jobs on the bundled demo package, through the running service.
 */
class FileSessionJobsTest extends ReaderAppTestBase {

    @Autowired
    private TempFileDeleteSchedule tempFileDeleteSchedule;

    @Test
    void openGivesUidAndEmptyNameGivesEmptyResult() throws Exception {
        String uid = AESUtil.aesDecrypt(open(DEMO), KEY);
        assertThat(uid).hasSize(32);
        assertThat(xml(post("/fs/open", "f", "")).getFileLength()).isEmpty();
    }

    @Test
    void demoPackageIsNotEncryptedAndOneWithEncryptInfoIs() throws Exception {
        assertThat(plain(post("/fs/isEncrypted", "f", enc(DEMO)))).isEqualTo("false");

        Path stored = Files.createDirectories(Paths.get("target/test-storage")).resolve("encryptions.ofd");
        Files.copy(Paths.get("src/main/resources/static", DEMO), stored, StandardCopyOption.REPLACE_EXISTING);
        ZipUtil.putMemoryDataToOFDFile(stored.toString(), Map.of("Encryptions.xml", new MemoryData(
                MemoryData.DataType.TEXT, "<Encryptions><EncryptInfo/></Encryptions>".getBytes())));
        String ticketId = createTicket(Map.of("docId", "doc-encrypted", "userId", "u", "fileStoreKey", "encryptions.ofd"));
        assertThat(plain(post("/fs/isEncrypted", "f", enc(ticketId)))).isEqualTo("true");
    }

    @Test
    void readServesPartsAndRefusesMissingOnesAndUnknownSessions() throws Exception {
        String uid = open(DEMO);
        assertThat(read(uid, "OFD.xml", null)).contains("<ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot>");
        assertThat(read(uid, "Doc_0/Document.xml", null))
                .contains("Pages/Page_0/Content.xml", "<PublicRes>YH-ShadePublicRes.xml</PublicRes>");
        assertThat(read(uid, "Doc_0/Pages/Page_1/Content.xml", null)).contains("复查");
        assertThat(read(uid, "Doc_0/Res/none.png", null)).contains("未找到文件");
        assertThat(read(enc("no-such-session"), "OFD.xml", null)).isEqualTo("文件已失效！");
    }

    @Test
    void digestListsReferencesForEachMethodAndRefusesUnknownOnes() throws Exception {
        String uid = open(DEMO);
        byte[] ofdXml = ZipUtil.getBytesByBytesAndFileName("src/main/resources/static/" + DEMO, "OFD.xml");
        Map<String, String> algorithms = Map.of("SM3", "SM3", "SHA256", "SHA-256", "SHA1", "SHA-1", "MD5", "MD5");
        for (Map.Entry<String, String> method : algorithms.entrySet()) {
            String digest = plain(post("/fs/digest", "u", uid, "m", enc(method.getKey()), "d", enc("0")));
            byte[] expected = MessageDigest.getInstance(method.getValue(), new BouncyCastleProvider()).digest(ofdXml);
            assertThat(digest).contains("<Reference FileRef=\"/OFD.xml\"><CheckValue>"
                    + Base64.getEncoder().encodeToString(expected) + "</CheckValue>",
                    "<Reference FileRef=\"/Doc_0/Pages/Page_0/Content.xml\">");
        }
        assertThat(plain(post("/fs/digest", "u", uid, "m", enc("CRC32"), "d", enc("0"))))
                .isEqualTo("CRC32 not supported");
    }

    @Test
    void writtenPartsAreReadBackSavedAndDownloaded() throws Exception {
        String uid = open(DEMO);
        assertThat(xml(post("/fs/write", "u", uid, "f", enc("Doc_0/Notes.xml"), "v", enc("<Notes>术后复查</Notes>")))
                .getText()).isEqualTo("SUCCESS");
        assertThat(read(uid, "Doc_0/Notes.xml", null)).isEqualTo("<Notes>术后复查</Notes>");

        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("u", uid);
        form.add("f", enc("Doc_0/Res/stamp.png"));
        form.add("file", new ByteArrayResource(new byte[] {1, 2, 3}) {
            @Override
            public String getFilename() {
                return "stamp.png";
            }
        });
        assertThat(xml(postBody("/fs/write", form, MediaType.MULTIPART_FORM_DATA)).getText()).isEqualTo("SUCCESS");

        assertThat(plain(post("/fs/write", "u", uid, "f", enc("../escape.xml"), "v", enc("<a/>"))))
                .isEqualTo("文件名不合法！");
        // an attachment whose session has expired does not stop the save
        ((OFDAttach) EHcacheUtil.getInstance().get(AESUtil.aesDecrypt(uid, KEY))).getChildIds().add("expired-child");
        assertThat(xml(post("/fs/save", "u", uid)).getText()).isEqualTo("SUCCESS");

        String url = plain(post("/fs/download", "u", uid));
        assertThat(url).contains("/fs/downloadFile?u=");
        ResponseEntity<byte[]> file = rest.getForEntity(url, byte[].class);
        assertThat(entry(file.getBody(), "Doc_0/Notes.xml")).isEqualTo("<Notes>术后复查</Notes>");
        assertThat(entry(file.getBody(), "Doc_0/Res/stamp.png")).isEqualTo("\u0001\u0002\u0003");
        assertThat(entry(file.getBody(), "OFD.xml")).contains("DocRoot");
    }

    @Test
    void intervalKeepsSessionAndCloseEndsIt() throws Exception {
        String uid = open(DEMO);
        assertThat(xml(post("/fs/interval", "u", uid)).getText()).isEqualTo("SUCCESS");
        read(uid, "Doc_0/Document.xml", null);
        String plainUid = AESUtil.aesDecrypt(uid, KEY);
        assertThat(OFDCache.getKeysByUUID(plainUid)).contains(OFDCache.getOFDFileIDKey(plainUid),
                plainUid + "Doc_0/Res/Img_lock.png");

        post("/fs/close", "u", uid);
        assertThat(read(uid, "OFD.xml", null)).isEqualTo("文件已失效！");
        assertThat(OFDCache.getKeysByUUID(plainUid)).isEmpty();
    }

    @Test
    void signingListsAndTaskEndsInErrorWithoutJitSettings() throws Exception {
        String uid = open(DEMO);
        assertThat(plain(post("/fs/oesList", "u", uid, "c", "user|1"))).isEqualTo("[{\"p\":\"default\"}]");
        assertThat(post("/fs/sealList", "u", uid, "sp", enc("default"), "c", "user|1").getStatusCode().value())
                .isEqualTo(200);

        String signKey = "CHANGE_ME_AESKEY";
        String plainUid = AESUtil.aesDecrypt(uid, KEY);
        String[] form = {"u", plainUid, "d", "0", "p", "1", "i", "seal-1", "x", "10", "y", "20", "b", "x"};
        for (int i = 1; i < form.length; i += 2) {
            form[i] = AESUtil.aesEncrypt(form[i], signKey);
        }
        String taskId = xml(post("/fs/signSeal", form)).getText();
        String progress = null;
        for (int i = 0; i < 50 && !"-1".equals(progress); i++) {
            Thread.sleep(100);
            progress = plain(post("/fs/signProgress", "u", uid, "t", taskId));
        }
        assertThat(progress).isEqualTo("-1");

        assertThat(plain(post("/fs/signSeal", "u", form[1]))).isEqualTo("必要参数不可为空！");
    }

    @Test
    void homePagesServeTheViewerPageAndScript() {
        assertThat(rest.getForObject("/home/pc", String.class)).contains("/home/screader.js");
        ResponseEntity<String> script = rest.getForEntity("/home/screader.js", String.class);
        assertThat(script.getHeaders().getContentType().toString()).isEqualTo("application/javascript");
        assertThat(script.getBody()).contains("SCOFDReader");
        assertThat(rest.getForObject("/noAccess", String.class)).isEqualTo("404 not found!");
    }

    @Test
    void startAndScheduleRemoveTempFoldersWhoseKeyIsGone() throws Exception {
        Path stale = Files.createDirectories(Paths.get(Constants.OFD_TEMP_PATH, "stale-session", "Res"));
        Path live = Files.createDirectories(Paths.get(Constants.OFD_TEMP_PATH, "live-session"));
        EHcacheUtil.getInstance().put(OFDCache.getOFDFileIDKey("live-session"), System.currentTimeMillis());

        tempFileDeleteSchedule.tempFileDeleteSchedule();

        assertThat(stale.getParent()).doesNotExist();
        assertThat(live).exists();

        tempFileDeleteSchedule.afterPropertiesSet();
        assertThat(Paths.get(Constants.OFD_TEMP_PATH)).doesNotExist();
    }

    private static String entry(byte[] zip, String name) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (var e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().equals(name)) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
