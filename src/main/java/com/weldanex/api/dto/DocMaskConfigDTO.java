/*
 * Mask settings returned by the permission service for one user and document: watermark style,
 * print permission, keyword masking, and OFD masking by page area or by custom tag. Each kind of
 * mask pairs a Boolean switch with its own list, and FileAccessTicket and TicketCreateRequest
 * reuse the two nested item types.
 */
package com.weldanex.api.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 文档对用户的脱敏配置
 */
@Data
public class DocMaskConfigDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean watermarkEnabled;

    private String watermarkText;

    private BigDecimal watermarkOpacity;

    private Integer watermarkFontSize;

    private Integer watermarkRotation;

    private Boolean printEnabled;

    private Boolean keywordMaskEnabled;

    private List<String> keywordList;

    private Boolean ofdAreaMaskEnabled;

    private List<OfdAreaMaskItem> ofdAreaList;

    private Boolean ofdCustomTagMaskEnabled;

    private List<OfdCustomTagMaskItem> ofdCustomTagList;

    /** 可见页码，如 "[0,1]" */
    private String visiblePages;

    /**
     * OFD 区域遮罩项
     */
    @Data
    public static class OfdAreaMaskItem implements Serializable {

        private static final long serialVersionUID = 1L;

        private Integer pageIndex;

        /** "x y w h" */
        private String boundary;

        private String color;
    }

    /**
     * OFD 自定义标签遮罩项
     */
    @Data
    public static class OfdCustomTagMaskItem implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Name of the custom tag whose content is masked on the page given by pageIndex.
         */
        private String tagName;

        private Integer pageIndex;
    }
}
