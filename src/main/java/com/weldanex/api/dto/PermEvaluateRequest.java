/*
 * Asks the permission service whether a user may perform an action on a document.
 */
package com.weldanex.api.dto;

import lombok.Data;

/**
 * 权限评估请求
 */
@Data
public class PermEvaluateRequest {

    private String userId;

    private String docId;

    /** 操作，如 DOC_VIEW */
    private String action;
}
