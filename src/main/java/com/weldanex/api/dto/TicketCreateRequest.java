/*
 * Input for issuing a ticket. Every field except ticketTtlMinutes has a counterpart with the same
 * name in FileAccessTicket, and fromRequest copies fields by name. Renaming a field in either
 * class quietly stops that copy.
 */
package com.weldanex.api.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 票据创建请求
 */
@Data
public class TicketCreateRequest {

    private String docId;

    private String userId;

    /** 有效期（分钟），默认15，最大120 */
    private Integer ticketTtlMinutes;

    /** 文件存储 key */
    private String fileStoreKey;

    /** 文件加密密钥 */
    private String fileEncryptKey;

    private Boolean watermarkEnabled;

    private String watermarkText;

    private BigDecimal watermarkOpacity;

    private Integer watermarkFontSize;

    private Integer watermarkRotation;

    private Boolean canPrint;

    private Boolean keywordMaskEnabled;

    private List<String> keywordList;

    private Boolean ofdAreaMaskEnabled;

    private List<DocMaskConfigDTO.OfdAreaMaskItem> ofdAreaList;

    private Boolean ofdCustomTagMaskEnabled;

    private List<DocMaskConfigDTO.OfdCustomTagMaskItem> ofdCustomTagList;

    /** 可见页码，如 "[0,1]" */
    private String visiblePages;
}
