package com.weldanex.reader.model.sign;

import lombok.Data;

/**
 * 印章信息
 */
@Data
public class SealInfo {
}
