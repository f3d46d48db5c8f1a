/*
 * Exercises the internal ticket API and the /fs paths that open files through tickets, against the
 * running service and its Redis store. Before the tests, the demo package is written to storage
 * twice: once as is, and once encrypted with a 16-byte store key. Tests create tickets over HTTP,
 * open them by passing the ticket id where /fs/open takes a file name, and then read parts,
 * prepare, renew, revoke or stream. Some checks go straight to Redis keys of the form
 * reader:ticket: plus the id, or to the service beans.
 */
package com.weldanex.reader;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;

import com.alibaba.fastjson2.JSON;
import com.weldanex.api.dto.FileAccessTicket;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.reader.service.FileAccessServiceSupport;
import com.weldanex.reader.service.IFileAccessService;
import com.weldanex.reader.util.AESUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The internal ticket API and the files it opens, through the running service and Redis.
 */
class TicketApiTest extends ReaderAppTestBase {

    /**
     * The directory the base class sets as storage.local-path, so the store keys used here resolve
     * under it.
     */
    private static final Path STORAGE = Paths.get("target/test-storage");

    /**
     * Kept so the file stream answer can be compared byte for byte.
     */
    private static byte[] demoBytes;

    @Autowired
    private StringRedisTemplate redisTemplate;

    @Autowired
    private IFileAccessService fileAccessService;

    @Autowired
    private FileAccessServiceSupport fileAccessServiceSupport;

    @BeforeAll
    static void fillStorage() throws Exception {
        demoBytes = Files.readAllBytes(Paths.get("src/main/resources/static", DEMO));
        Files.createDirectories(STORAGE.resolve("records"));
        Files.write(STORAGE.resolve("records/plain.ofd"), demoBytes);
        // Encrypted with the same key the sealed-file test passes as fileEncryptKey.
        Files.write(STORAGE.resolve("records/sealed.ofd"), AESUtil.aesEncryptToBytes(demoBytes, "STORE_KEY_16_BYT"));
    }

    /**
     * The values in more alternate key and value, and later pairs override docId or userId. An odd
     * count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> request(String docId, Object... more) {
        Map<String, Object> request = new HashMap<>();
        request.put("docId", docId);
        request.put("userId", "ticket-user");
        for (int i = 0; i < more.length; i += 2) {
            request.put((String) more[i], more[i + 1]);
        }
        return request;
    }

    /**
     * Any method other than GET is sent as a POST with no body. Both map the JSON answer, whose
     * code and data fields the tests read.
     */
    private Map<?, ?> call(String method, String path, Object... uriVariables) {
        return switch (method) {
            case "GET" -> rest.getForObject(path, Map.class, uriVariables);
            default -> rest.postForObject(path, null, Map.class, uriVariables);
        };
    }

    @Test
    void createGivesTicketWithDefaultAndCappedTtl() {
        // Taken before the call, so expireAt must fall within five seconds of now plus 900 000 ms,
        // the 900-second default.
        long now = System.currentTimeMillis();
        Map<?, ?> created = data(rest.postForObject("/internal/reader/ticket", request("doc-create"), Map.class));
        assertThat(created.get("ticketId").toString()).startsWith("TKT");
        assertThat(created.get("ttlSeconds")).isEqualTo(900);
        assertThat(((Number) created.get("expireAt")).longValue()).isCloseTo(now + 900_000L, within(5_000L));

        // Asking for 600 minutes, 36 000 seconds, is capped to 7 200 seconds.
        Map<?, ?> capped = data(rest.postForObject("/internal/reader/ticket",
                request("doc-create", "ticketTtlMinutes", 600), Map.class));
        assertThat(capped.get("ttlSeconds")).isEqualTo(7200);
        assertThat(call("GET", "/reader/health").get("data")).isEqualTo("UP");
    }

    @Test
    void ticketOpensItsFileAndItsMaskSettingsShapeTheParts() throws Exception {
        // The mask settings sent with the create request take effect with no permission service
        // involved. Only page 1 is visible, the keyword is masked, and the PatientName tag on page
        // 0 is masked.
        String ticketId = createTicket(request("doc-masked", "fileStoreKey", "records/plain.ofd",
                "visiblePages", "[1]", "keywordMaskEnabled", true, "keywordList", List.of("高血压"),
                "ofdCustomTagMaskEnabled", true,
                "ofdCustomTagList", List.of(Map.of("tagName", "PatientName", "pageIndex", 0))));
        String uid = open(ticketId);

        // Page 0, hidden, points at the placeholder part, while page 1 keeps its own content.
        assertThat(read(uid, "Doc_0/Document.xml", null))
                .contains("BaseLoc=\"/OFD_PERMISSION_0\" Permission=\"false\"", "BaseLoc=\"Pages/Page_1/Content.xml\"");
        assertThat(read(uid, "Doc_0/Pages/Page_1/Content.xml", null)).contains("复查：***随访");
        assertThat(read(uid, "Doc_0/Pages/Page_0/Content.xml", null)).contains(">*****<").doesNotContain("张三");

        // With no visible pages, both page entries, IDs 1 and 2, point at the placeholder, and no
        // real page path remains.
        String noPages = open(createTicket(request("doc-no-pages", "fileStoreKey", "records/plain.ofd", "visiblePages", "[]")));
        assertThat(read(noPages, "Doc_0/Document.xml", null)).doesNotContain("Pages/Page_")
                .contains("ID=\"1\" BaseLoc=\"/OFD_PERMISSION_0\"", "ID=\"2\" BaseLoc=\"/OFD_PERMISSION_0\"");
    }

    @Test
    void ticketWithoutStoreKeyOpensOncePrepared() throws Exception {
        String ticketId = createTicket(request("doc-prepare"));
        // Without a store key the ticket opens to an empty fileLength. Prepare then attaches a
        // store key to the same ticket id, after which it opens.
        assertThat(xml(post("/fs/open", "f", enc(ticketId))).getFileLength()).isEmpty();

        Map<String, String> prepare = Map.of("ticketId", ticketId, "fileStoreKey", "records/plain.ofd");
        assertThat(rest.postForObject("/internal/reader/document/prepare", prepare, Map.class).get("code"))
                .isEqualTo(200);
        assertThat(read(open(ticketId), "OFD.xml", null)).contains("DocRoot");
    }

    @Test
    void encryptedStoredFileOpensWithTheTicketsKey() throws Exception {
        String ticketId = createTicket(request("doc-sealed", "fileStoreKey", "records/sealed.ofd",
                "fileEncryptKey", "STORE_KEY_16_BYT"));
        // The stored bytes are decrypted with the ticket's key before the package is read.
        assertThat(read(open(ticketId), "OFD.xml", null)).contains("DocRoot");
    }

    @Test
    void fileStreamReturnsTheStoredBytes() throws Exception {
        String ticketId = createTicket(request("doc-stream", "fileStoreKey", "records/plain.ofd"));
        // The body must equal the unencrypted stored file byte for byte.
        assertThat(rest.getForObject("/fs/getFileStream?ticket={t}", byte[].class, ticketId)).isEqualTo(demoBytes);

        // neither the stored file nor the temp copy stays open
        fileAccessServiceSupport.getFileStream(ticketId, new MockHttpServletResponse());
        // Lists the JVM's open file descriptors through Linux procfs, so this check needs a Linux
        // host. Any descriptor still resolving to the stored file, or to a path containing .mp4,
        // fails it.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertThat(fd.getCanonicalPath()).doesNotContain(".mp4", "plain.ofd");
        }
    }

    @Test
    void renewKeepsTicketsWithTimeLeftAndExtendsThoseAboutToExpire() {
        // A ticket with the default 900 seconds left is kept as is by renew. A three-minute ticket
        // is extended to a fresh 900 seconds.
        String longTicket = createTicket(request("doc-renew"));
        Map<?, ?> before = data(call("GET", "/internal/reader/ticket/{t}/watermark", longTicket));
        Map<?, ?> kept = data(call("POST", "/internal/reader/ticket/{t}/renew", longTicket));
        assertThat(kept.get("expireAt")).isEqualTo(before.get("expireAt"));
        assertThat(kept.get("ttlSeconds")).isEqualTo(900);

        String shortTicket = createTicket(request("doc-renew", "ticketTtlMinutes", 3));
        Map<?, ?> renewed = data(call("POST", "/internal/reader/ticket/{t}/renew", shortTicket));
        assertThat(renewed.get("ttlSeconds")).isEqualTo(900);
        assertThat(((Number) renewed.get("expireAt")).longValue())
                .isCloseTo(System.currentTimeMillis() + 900_000L, within(5_000L));
        // The Redis TTL is reset too: over 800 seconds, where a three-minute ticket would have at
        // most 180 left.
        assertThat(redisTemplate.getExpire("reader:ticket:" + shortTicket)).isGreaterThan(800L);
    }

    @Test
    void revokedTicketIsGoneAndNoLongerOpens() throws Exception {
        String ticketId = createTicket(request("doc-revoke", "fileStoreKey", "records/plain.ofd"));
        String uid = open(ticketId);
        // Revoking makes an already opened session fail its next read. The watermark lookup then
        // reports TICKET_NOT_FOUND, and reopening gives an empty fileLength.
        rest.delete("/internal/reader/ticket/{t}", ticketId);
        assertThat(read(uid, "OFD.xml", null)).isEqualTo("权限校验未通过！");
        assertThat(call("GET", "/internal/reader/ticket/{t}/watermark", ticketId).get("code"))
                .isEqualTo(ErrorCode.TICKET_NOT_FOUND.getCode());
        assertThat(xml(post("/fs/open", "f", enc(ticketId))).getFileLength()).isEmpty();
    }

    @Test
    void watermarkInfoReturnsTheTicketsSettings() {
        String ticketId = createTicket(request("doc-watermark", "watermarkEnabled", true,
                "watermarkText", "内部资料", "watermarkOpacity", 0.3, "watermarkRotation", 45));
        Map<?, ?> watermark = data(call("GET", "/internal/reader/ticket/{t}/watermark", ticketId));
        assertThat(watermark.get("watermarkText")).isEqualTo("内部资料");
        assertThat(watermark.get("watermarkOpacity")).isEqualTo(0.3);
        assertThat(watermark.get("watermarkRotation")).isEqualTo(45);
        assertThat(watermark.get("userId")).isEqualTo("ticket-user");
    }

    @Test
    void errorsCarryTheirCodes() {
        // Ids with the TKT prefix that Redis does not hold give TICKET_NOT_FOUND. An id without
        // that prefix gives TICKET_INVALID.
        assertThat(call("GET", "/internal/reader/ticket/{t}/watermark", "TKTunknown").get("code"))
                .isEqualTo(ErrorCode.TICKET_NOT_FOUND.getCode());
        assertThat(call("POST", "/internal/reader/ticket/{t}/renew", "TKTunknown").get("code"))
                .isEqualTo(ErrorCode.TICKET_NOT_FOUND.getCode());
        assertThat(call("GET", "/internal/reader/ticket/{t}/watermark", "ABC123").get("code"))
                .isEqualTo(ErrorCode.TICKET_INVALID.getCode());

        // Written straight to Redis with no TTL, so only the service's expireAt check can reject
        // it. That check must also delete the key.
        FileAccessTicket expired = new FileAccessTicket();
        expired.setTicketId("TKTexpired");
        expired.setDocId("doc-expired");
        expired.setExpireAt(System.currentTimeMillis() - 1000);
        redisTemplate.opsForValue().set("reader:ticket:TKTexpired", JSON.toJSONString(expired));
        assertThat(call("GET", "/internal/reader/ticket/{t}/watermark", "TKTexpired").get("code"))
                .isEqualTo(ErrorCode.TICKET_EXPIRED.getCode());
        assertThat(redisTemplate.hasKey("reader:ticket:TKTexpired")).isFalse();

        // A ticket whose store key names no file must throw BizException with DOC_NOT_FOUND rather
        // than return a stream.
        FileAccessTicket missingFile = new FileAccessTicket();
        missingFile.setTicketId("TKTmissing");
        missingFile.setFileStoreKey("records/none.ofd");
        assertThatThrownBy(() -> fileAccessService.getFileStream(missingFile))
                .isInstanceOfSatisfying(BizException.class,
                        e -> assertThat(e.getErrorCode()).isEqualTo(ErrorCode.DOC_NOT_FOUND));
    }
}
