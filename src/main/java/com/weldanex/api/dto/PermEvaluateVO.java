/*
 * Permission decision: whether the action is allowed, why not, and which mask settings to apply.
 */
package com.weldanex.api.dto;

import lombok.Data;

/**
 * 权限评估结果
 */
@Data
public class PermEvaluateVO {

    private Boolean allowed;

    private String denyReason;

    private DocMaskConfigDTO maskConfig;

    /** 可见页码，如 "[0,1]" */
    private String visiblePages;
}
