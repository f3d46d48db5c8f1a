/*
 * Enumerates the four SES format versions a parsed seal structure can carry.
 */
package com.weldanex.reader.ses.parse;

public enum SESVersion {
    V1,
    V2,
    V3,
    V4
}
