/*
 * Data holder with one string field, whose accessors Lombok generates.
 */
package com.weldanex.reader.model.sign;

import lombok.Data;

/**
 * 签章组件信息
 */
@Data
public class OESInfo {

    private String p;
}
