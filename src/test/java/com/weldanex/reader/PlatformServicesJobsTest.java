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
import com.weldanex.reader.util.AESUtil;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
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

    private static Result<PermEvaluateVO> evaluation(boolean allowed, DocMaskConfigDTO config) {
        PermEvaluateVO vo = new PermEvaluateVO();
        vo.setAllowed(allowed);
        vo.setMaskConfig(allowed ? config : null);
        vo.setDenyReason(allowed ? null : "no grant");
        return Result.ok(vo);
    }

    @Test
    void grantShapesWhatReadReturnsAndNoGrantIsRefused() throws Exception {
        when(permFeignClient.evaluatePermission(any())).thenAnswer(call -> evaluation(
                "masked-user".equals(call.<PermEvaluateRequest>getArgument(0).getUserId()), demoGrant()));
        String uid = open(DEMO);
        String cookie = "masked-user|session";

        String document = read(uid, "Doc_0/Document.xml", cookie);
        assertThat(document).contains("BaseLoc=\"Pages/Page_0/Content.xml\"",
                "BaseLoc=\"/OFD_PERMISSION_0\" Permission=\"false\"");
        String publicRes = read(uid, "Doc_0/YH-ShadePublicRes.xml", cookie);
        String imageId = publicRes.replaceAll("(?s).*<MultiMedia [^>]*ID=\"(\\d+)\".*", "$1");
        String fontId = publicRes.replaceAll("(?s).*<Font [^>]*ID=\"(\\d+)\".*", "$1");
        assertThat(imageId).isNotEqualTo(fontId);
        assertThat(read(uid, "OFD_PERMISSION_0", cookie)).contains("ResourceID=\"" + imageId + "\"");
        byte[] lock = AESUtil.aesDecryptBytes(xml(post("/fs/read", "u", uid, "f", enc("Doc_0/Res/Img_lock.png"),
                "c", cookie)).getText(), KEY);
        assertThat(new String(lock, 1, 3)).isEqualTo("PNG");

        String page = read(uid, "Doc_0/Pages/Page_0/Content.xml", cookie);
        assertThat(page).contains(">*****<", "诊断：***，糖尿病", "Font=\"" + fontId + "\"",
                "Boundary=\"20 40 40 10\"", "<ofd:FillColor Value=\"255 0 0\"/>", "M 0 0 L 40.0 0");
        assertThat(page).doesNotContain("张三", "高血压");

        assertThat(read(open(DEMO), "Doc_0/Document.xml", "stranger|session")).isEqualTo("权限校验未通过！");
    }

    @Test
    void downloadFollowsThePrintGrant() throws Exception {
        DocMaskConfigDTO noPrint = new DocMaskConfigDTO();
        noPrint.setPrintEnabled(false);
        DocMaskConfigDTO print = new DocMaskConfigDTO();
        print.setPrintEnabled(true);
        when(permFeignClient.getMaskConfigByDocIdAndUserId("print-doc", "reader")).thenReturn(Result.ok(noPrint));
        when(permFeignClient.getMaskConfigByDocIdAndUserId("print-doc", "printer")).thenReturn(Result.ok(print));
        String uid = open(DEMO);

        assertThat(rest.getForEntity("/fs/downloadFile?u={u}&userId=reader&docId=print-doc", byte[].class, uid)
                .getStatusCode().value()).isEqualTo(403);
        byte[] file = rest.getForObject("/fs/downloadFile?u={u}&userId=printer&docId=print-doc", byte[].class, uid);
        assertThat(new String(file, 0, 2)).isEqualTo("PK");
    }

    @Test
    void ticketWatermarkFallsBackToTheGrant() throws Exception {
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
        when(operationLogFeignClient.saveOperationLog(any())).thenReturn(Result.ok(null));
        String ticketId = createTicket(Map.of("docId", "log-doc", "userId", "log-user"));
        rest.delete("/internal/reader/ticket/{id}", ticketId);
        verify(operationLogFeignClient, times(1)).saveOperationLog(argThat(dto -> "创建访问票据".equals(dto.getOperation())
                && dto.getSuccess() && dto.getArgs().contains("log-doc")));
        verify(operationLogFeignClient, times(1)).saveOperationLog(argThat(dto -> "撤销访问票据".equals(dto.getOperation())
                && dto.getArgs().contains(ticketId)));

        when(operationLogFeignClient.saveOperationLog(any())).thenThrow(new IllegalStateException("Connection refused"));
        Map<?, ?> created = rest.postForObject("/internal/reader/ticket",
                Map.of("docId", "log-doc", "userId", "log-user"), Map.class);
        assertThat(created.get("code")).isEqualTo(200);
        assertThat(output).contains("远程写入操作日志异常");
    }
}
