package com.weldanex.reader.service;

import com.weldanex.api.dto.FileAccessTicket;
import com.weldanex.api.dto.TicketCreateRequest;
import com.weldanex.api.dto.TicketVO;
import com.weldanex.api.dto.WatermarkInfoVO;

/**
 * 票据服务接口
 * <p>
 * 核心职责：课题票据的创建、查询、续期、撤销、校验。
 * </p>
 *
 */
public interface ITicketService {

    /**
     * 创建课题票据
     *
     * @param request 票据创建请求
     * @return 票据信息
     */
    TicketVO createTicket(TicketCreateRequest request);

    /**
     * 获取票据信息
     *
     * @param ticketId 票据ID
     * @return 票据内部实体
     */
    FileAccessTicket getTicket(String ticketId);

    /**
     * 续期票据
     *
     * @param ticketId 票据ID
     * @return 续期后的票据信息
     */
    TicketVO renewTicket(String ticketId);

    /**
     * 撤销票据
     *
     * @param ticketId 票据ID
     */
    void revokeTicket(String ticketId);

    /**
     * 校验票据并获取文件访问上下文
     *
     * @param ticketId 票据ID
     * @return FileAccessTicket 内部票据实体
     */
    FileAccessTicket validateAndGetTicket(String ticketId);

    /**
     * 获取水印信息
     *
     * @param ticketId 票据ID
     * @return 水印信息
     */
    WatermarkInfoVO getWatermarkInfo(String ticketId);
}
