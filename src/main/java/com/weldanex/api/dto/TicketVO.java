/*
 * Ticket summary returned when a ticket is created or renewed.
 */
package com.weldanex.api.dto;

import lombok.Data;

/**
 * 票据信息
 */
@Data
public class TicketVO {

    private String ticketId;

    private String docId;

    private Long expireAt;

    private Integer ttlSeconds;

    /**
     * Static factory that sets all four fields; any of them may be null.
     */
    public static TicketVO of(String ticketId, String docId, Long expireAt, Integer ttlSeconds) {
        TicketVO vo = new TicketVO();
        vo.setTicketId(ticketId);
        vo.setDocId(docId);
        vo.setExpireAt(expireAt);
        vo.setTtlSeconds(ttlSeconds);
        return vo;
    }
}
