package com.weldanex.api.client;

import com.weldanex.api.dto.DocMaskConfigDTO;
import com.weldanex.api.dto.PermEvaluateRequest;
import com.weldanex.api.dto.PermEvaluateVO;
import com.weldanex.common.result.Result;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 权限服务
 */
@FeignClient(name = "perm-service", contextId = "permFeignClient")
public interface PermFeignClient {

    /**
     * 评估用户对文档的操作权限
     */
    @PostMapping("/perm/evaluate")
    Result<PermEvaluateVO> evaluatePermission(@RequestBody PermEvaluateRequest request);

    /**
     * 查询用户对文档的脱敏配置
     */
    @GetMapping("/perm/mask-config")
    Result<DocMaskConfigDTO> getMaskConfigByDocIdAndUserId(@RequestParam("docId") String docId,
                                                           @RequestParam("userId") String userId);
}
