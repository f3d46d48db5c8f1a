/*
 * Watermark settings of one ticket, together with the ticket's identity and expiry, returned by
 * the watermark endpoint.
 */
package com.weldanex.api.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 票据水印信息
 */
@Data
public class WatermarkInfoVO {

    private String ticketId;

    private String docId;

    private String userId;

    private Long expireAt;

    private Boolean watermarkEnabled;

    private String watermarkText;

    private BigDecimal watermarkOpacity;

    private Integer watermarkFontSize;

    private Integer watermarkRotation;

    /**
     * Arguments are positional, and several neighbours share a type. Callers must keep this order:
     * ticket, doc, user, expiry, switch, text, opacity, font size, rotation. Swapping the two
     * String ids or the two Integer values would compile without error.
     */
    public static WatermarkInfoVO of(String ticketId, String docId, String userId, Long expireAt,
                                     Boolean watermarkEnabled, String watermarkText, BigDecimal watermarkOpacity,
                                     Integer watermarkFontSize, Integer watermarkRotation) {
        WatermarkInfoVO vo = new WatermarkInfoVO();
        vo.setTicketId(ticketId);
        vo.setDocId(docId);
        vo.setUserId(userId);
        vo.setExpireAt(expireAt);
        vo.setWatermarkEnabled(watermarkEnabled);
        vo.setWatermarkText(watermarkText);
        vo.setWatermarkOpacity(watermarkOpacity);
        vo.setWatermarkFontSize(watermarkFontSize);
        vo.setWatermarkRotation(watermarkRotation);
        return vo;
    }
}
