package com.weldanex.reader.model.shade;

import java.io.Serializable;

import lombok.Data;

/**
 * 遮掩信息
 */
@Data
public class Shade implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    /** 自定义标签名称（TAG_NAME 模式） */
    private String tagName;

    /** 替换内容或关键字 */
    private String content;

    private ShadeMode shadeMode;

    private Integer docIndex;

    private Integer pageIndex;

    /** 遮掩区域 "x y w h"（BOUNDARY 模式） */
    private String boundary;

    /** 遮掩颜色 */
    private String color;
}
