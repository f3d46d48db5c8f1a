/*
 * Access ticket for one user and document. It holds the file location, the file key and the mask
 * settings copied from a create request, plus issue and expiry times in epoch milliseconds.
 * fromRequest builds the ticket, isExpired compares it with the clock, and renew moves its expiry
 * forward.
 */
package com.weldanex.api.dto;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.BeanUtils;

import lombok.Data;

/**
 * 文件访问票据（保存在 Redis 中）
 */
@Data
public class FileAccessTicket {

    private String ticketId;

    private String docId;

    private String userId;

    private Long createdAt;

    private Long expireAt;

    private Integer ttlSeconds;

    private String fileStoreKey;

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

    /**
     * 由创建请求构造票据
     */
    public static FileAccessTicket fromRequest(TicketCreateRequest request, String ticketId, long now,
                                               long expireAt, int ttlSeconds) {
        FileAccessTicket ticket = new FileAccessTicket();
        // Copies each property whose name and type match, so ticketTtlMinutes is not copied; the
        // four setters below then fill the fields that the request lacks.
        BeanUtils.copyProperties(request, ticket);
        ticket.setTicketId(ticketId);
        ticket.setCreatedAt(now);
        ticket.setExpireAt(expireAt);
        ticket.setTtlSeconds(ttlSeconds);
        return ticket;
    }

    /**
     * 当前时间已超过过期时间
     */
    public boolean isExpired() {
        // expireAt must be set here; unboxing a null value throws NullPointerException.
        return System.currentTimeMillis() > expireAt;
    }

    /**
     * 续期：过期时间设为当前时间加 ttlSeconds
     */
    public void renew(int ttlSeconds) {
        // The long literal keeps the product from overflowing int: 900 seconds gives 900000 ms.
        // Only expireAt changes, and the ttlSeconds field is left as it was.
        this.expireAt = System.currentTimeMillis() + ttlSeconds * 1000L;
    }
}
