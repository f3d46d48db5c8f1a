/*
 * Drives the running reader through its permission and operation-log paths, with the mocked
 * PermFeignClient and OperationLogFeignClient stubbed in each test to grant, mask, withdraw or
 * fail. A copy of the demo package is placed in storage once for the class, so tickets naming
 * permission.ofd as their store key can open a file. Grants decide what /fs/read returns, whether
 * /fs/downloadFile lets a file through, and what the ticket watermark endpoint reports. Ticket
 * create and revoke must reach the log client, and a failing log client must not fail ticket
 * creation.
 */
package com.weldanex.reader;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.weldanex.api.dto.DocMaskConfigDTO;
import com.weldanex.api.dto.PermEvaluateRequest;
import com.weldanex.api.dto.PermEvaluateVO;
import com.weldanex.common.result.Result;
import com.weldanex.reader.service.PermFileAccessInterfaceImpl;
import com.weldanex.reader.util.AESUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.annotation.DirtiesContext;

/**
 * Jobs that rest on the permission and operation-log services, with their Feign clients mocked.
 * The permission contexts the service keeps per document outlive a test, so the context is
 * dropped after this class.
 */
@DirtiesContext
@ExtendWith(OutputCaptureExtension.class)
class PlatformServicesJobsTest extends ReaderAppTestBase {

    @Autowired
    private PermFileAccessInterfaceImpl permFileAccessInterface;

    @BeforeAll
    static void fillStorage() throws Exception {
        // REPLACE_EXISTING lets reruns overwrite the copy left in target/test-storage, the
        // directory the base class sets as storage.local-path.
        Files.copy(Paths.get("src/main/resources/static", DEMO),
                Files.createDirectories(Paths.get("target/test-storage")).resolve("permission.ofd"),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Grant for masked-user: only page 0 visible, one keyword masked, one red area on page 0, and
     * the PatientName custom tag on page 0 masked. The area's boundary is expected back verbatim
     * in the rewritten page, and its colour #FF0000 is expected back as FillColor 255 0 0.
     */
    private static DocMaskConfigDTO demoGrant() {
        DocMaskConfigDTO config = new DocMaskConfigDTO();
        config.setVisiblePages("[0]");
        config.setKeywordMaskEnabled(true);
        config.setKeywordList(List.of("高血压"));
        DocMaskConfigDTO.OfdAreaMaskItem area = new DocMaskConfigDTO.OfdAreaMaskItem();
        area.setPageIndex(0);
        area.setBoundary("20 40 40 10");
        area.setColor("#FF0000");
        config.setOfdAreaMaskEnabled(true);
        config.setOfdAreaList(List.of(area));
        DocMaskConfigDTO.OfdCustomTagMaskItem tag = new DocMaskConfigDTO.OfdCustomTagMaskItem();
        tag.setTagName("PatientName");
        tag.setPageIndex(0);
        config.setOfdCustomTagMaskEnabled(true);
        config.setOfdCustomTagList(List.of(tag));
        return config;
    }

    /**
     * Allowed decisions carry the given mask config. Refusals carry no config and the deny reason
     * "no grant". The evaluatePermission stubs answer with this.
     */
    private static Result<PermEvaluateVO> evaluation(boolean allowed, DocMaskConfigDTO config) {
        PermEvaluateVO vo = new PermEvaluateVO();
        vo.setAllowed(allowed);
        vo.setMaskConfig(allowed ? config : null);
        vo.setDenyReason(allowed ? null : "no grant");
        return Result.ok(vo);
    }

    @Test
    void grantShapesWhatReadReturnsAndNoGrantIsRefused() throws Exception {
        // The answer depends on the request's userId: "stranger" is refused, "masked-user" is
        // allowed with demoGrant, and any other user is allowed with no mask config.
        when(permFeignClient.evaluatePermission(any())).thenAnswer(call -> {
            String userId = call.<PermEvaluateRequest>getArgument(0).getUserId();
            return evaluation(!"stranger".equals(userId), "masked-user".equals(userId) ? demoGrant() : null);
        });
        String uid = open(DEMO);
        // The part of the c cookie before the bar is what the mock then sees as userId.
        String cookie = "masked-user|session";

        String document = read(uid, "Doc_0/Document.xml", cookie);
        // Page 0 stays listed. Page 1, hidden by visiblePages [0], points instead at the
        // placeholder part OFD_PERMISSION_0, marked Permission=false.
        assertThat(document).contains("BaseLoc=\"Pages/Page_0/Content.xml\"",
                "BaseLoc=\"/OFD_PERMISSION_0\" Permission=\"false\"");
        String publicRes = read(uid, "Doc_0/YH-ShadePublicRes.xml", cookie);
        // Because of the greedy leading (?s).*, each pattern captures the ID of the last matching
        // MultiMedia or Font element. If a pattern does not match, replaceAll returns the whole
        // text, and the later checks fail.
        String imageId = publicRes.replaceAll("(?s).*<MultiMedia [^>]*ID=\"(\\d+)\".*", "$1");
        String fontId = publicRes.replaceAll("(?s).*<Font [^>]*ID=\"(\\d+)\".*", "$1");
        assertThat(imageId).isNotEqualTo(fontId);
        // The placeholder page draws the image by the resource ID found above.
        assertThat(read(uid, "OFD_PERMISSION_0", cookie)).contains("ResourceID=\"" + imageId + "\"");
        // Binary parts are decrypted to bytes rather than text. Bytes 1 to 3 of a PNG file are the
        // ASCII letters PNG of its signature.
        byte[] lock = AESUtil.aesDecryptBytes(xml(post("/fs/read", "u", uid, "f", enc("Doc_0/Res/Img_lock.png"),
                "c", cookie)).getText(), KEY);
        assertThat(new String(lock, 1, 3)).isEqualTo("PNG");

        String page = read(uid, "Doc_0/Pages/Page_0/Content.xml", cookie);
        // The custom-tag value becomes five asterisks, and the keyword in the line becomes three.
        // Masked text uses the font ID found above. The red area keeps boundary 20 40 40 10, gets
        // fill 255 0 0, and its path runs from 0 0 to 40.0 0, 40 being the boundary's width.
        assertThat(page).contains(">*****<", "诊断：***，糖尿病", "Font=\"" + fontId + "\"",
                "Boundary=\"20 40 40 10\"", "<ofd:FillColor Value=\"255 0 0\"/>", "M 0 0 L 40.0 0");
        assertThat(page).doesNotContain("张三", "高血压");

        // A refused evaluation gives the refusal text in place of the part.
        assertThat(read(open(DEMO), "Doc_0/Document.xml", "stranger|session")).isEqualTo("权限校验未通过！");

        // A user granted no masks reads the same document unmasked: neither another user's grant
        // nor a ticket on a document whose id is part of this name applies.
        open(createTicket(Map.of("docId", "reader_demo", "userId", "plain-user", "visiblePages", "[]",
                "fileStoreKey", "permission.ofd")));
        String plainUid = open(DEMO);
        assertThat(read(plainUid, "Doc_0/Document.xml", "plain-user|s")).doesNotContain("OFD_PERMISSION");
        // With no mask config from the mock, the page keeps its original text, keyword included.
        assertThat(read(plainUid, "Doc_0/Pages/Page_0/Content.xml", "plain-user|s")).contains("张三", "高血压");
    }

    @Test
    void downloadFollowsThePrintGrant() throws Exception {
        DocMaskConfigDTO noPrint = new DocMaskConfigDTO();
        noPrint.setPrintEnabled(false);
        DocMaskConfigDTO print = new DocMaskConfigDTO();
        print.setPrintEnabled(true);
        // Stubbed per user: reader's config forbids printing and printer's allows it.
        when(permFeignClient.getMaskConfigByDocIdAndUserId("print-doc", "reader")).thenReturn(Result.ok(noPrint));
        when(permFeignClient.getMaskConfigByDocIdAndUserId("print-doc", "printer")).thenReturn(Result.ok(print));
        // another user's ticket on the document lends neither its print right nor its watermark
        open(createTicket(Map.of("docId", "print-doc", "userId", "holder", "canPrint", true,
                "watermarkEnabled", true, "fileStoreKey", "permission.ofd")));
        String uid = open(DEMO);

        // reader is refused with 403 by the print grant. The watermark config for reader reports
        // useWatermark as the string "false".
        assertThat(rest.getForEntity("/fs/downloadFile?u={u}&userId=reader&docId=print-doc", byte[].class, uid)
                .getStatusCode().value()).isEqualTo(403);
        assertThat(permFileAccessInterface.getWatermarkConfig("print-doc", "reader")).containsEntry("useWatermark", "false");
        byte[] file = rest.getForObject("/fs/downloadFile?u={u}&userId=printer&docId=print-doc", byte[].class, uid);
        // An allowed download is a zip archive, whose bytes begin with the letters PK.
        assertThat(new String(file, 0, 2)).isEqualTo("PK");

        // the URL /fs/download gives, without userId and docId, follows the session's own ticket
        for (boolean canPrint : new boolean[] {false, true}) {
            // Each round opens a session through a fresh ticket and expects status 200 only when
            // that ticket has canPrint set.
            String ticketUid = open(createTicket(Map.of("docId", "ticket-doc", "userId", "holder", "canPrint", canPrint,
                    "fileStoreKey", "permission.ofd")));
            assertThat(rest.getForEntity(plain(post("/fs/download", "u", ticketUid)), byte[].class)
                    .getStatusCode().value()).isEqualTo(canPrint ? 200 : 403);
        }

        // once the grant is withdrawn, the print right cached with it no longer applies
        when(permFeignClient.evaluatePermission(any())).thenReturn(evaluation(true, print), evaluation(false, null));
        // reader's own config for the demo name forbids printing, so only the first evaluation's
        // answer could have allowed a download.
        when(permFeignClient.getMaskConfigByDocIdAndUserId(DEMO, "reader")).thenReturn(Result.ok(noPrint));
        String withdrawn = open(DEMO);
        // This read consumes the allowing answer. The next read meets the refusal.
        read(withdrawn, "OFD.xml", "reader|s");
        assertThat(read(withdrawn, "OFD.xml", "reader|s")).isEqualTo("权限校验未通过！");
        assertThat(rest.getForEntity("/fs/downloadFile?u={u}&userId=reader&docId={d}", byte[].class, withdrawn, DEMO)
                .getStatusCode().value()).isEqualTo(403);
    }

    @Test
    void ticketWatermarkFallsBackToTheGrant() throws Exception {
        // The ticket sets no watermark fields, so the text, enabled flag and font size 24 reported
        // must come from this grant.
        DocMaskConfigDTO grant = new DocMaskConfigDTO();
        grant.setWatermarkEnabled(true);
        grant.setWatermarkText("仅供阅读");
        grant.setWatermarkFontSize(24);
        when(permFeignClient.getMaskConfigByDocIdAndUserId("wm-doc", "wm-user")).thenReturn(Result.ok(grant));
        String ticketId = createTicket(Map.of("docId", "wm-doc", "userId", "wm-user"));

        Map<?, ?> watermark = data(rest.getForObject(
                "/internal/reader/ticket/{id}/watermark", Map.class, ticketId));
        assertThat(watermark.get("watermarkText")).isEqualTo("仅供阅读");
        assertThat(watermark.get("watermarkEnabled")).isEqualTo(true);
        assertThat(watermark.get("watermarkFontSize")).isEqualTo(24);
    }

    @Test
    void creatingAndRevokingTicketsAreLoggedEvenWhenTheLogServiceIsDown(CapturedOutput output) {
        // First the log client succeeds. Creating and then revoking must each log exactly once:
        // the create is marked successful with the doc id in its args, and the revoke has the
        // ticket id in its args.
        when(operationLogFeignClient.saveOperationLog(any())).thenReturn(Result.ok(null));
        String ticketId = createTicket(Map.of("docId", "log-doc", "userId", "log-user"));
        rest.delete("/internal/reader/ticket/{id}", ticketId);
        verify(operationLogFeignClient, times(1)).saveOperationLog(argThat(dto -> "创建访问票据".equals(dto.getOperation())
                && dto.getSuccess() && dto.getArgs().contains("log-doc")));
        verify(operationLogFeignClient, times(1)).saveOperationLog(argThat(dto -> "撤销访问票据".equals(dto.getOperation())
                && dto.getArgs().contains(ticketId)));

        // Now the log client throws. Ticket creation must still answer code 200, and the failure
        // appears only in the captured console output.
        when(operationLogFeignClient.saveOperationLog(any())).thenThrow(new IllegalStateException("Connection refused"));
        Map<?, ?> created = rest.postForObject("/internal/reader/ticket",
                Map.of("docId", "log-doc", "userId", "log-user"), Map.class);
        assertThat(created.get("code")).isEqualTo(200);
        assertThat(output).contains("远程写入操作日志异常");
    }
}
