/*
 * Pairs a detected SES version with the ASN.1 sequence it was read from. Both values are set once
 * in the constructor and are only read back through getters.
 */
package com.weldanex.reader.ses.parse;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * 辅助确定SES版本。
 * 持有版本号。
 * 持有asn.1文件中数据体的序列。
 * */
public class SESVersionHolder {
    private SESVersion version;
    private ASN1Sequence sequence;

    /**
     * Stores both references as given, with no null check, so either getter may return null.
     */
    public SESVersionHolder(SESVersion version, ASN1Sequence sequence) {
        this.version = version;
        this.sequence = sequence;
    }

    public SESVersion getVersion(){
        return version;
    }

    public ASN1Sequence getSequence(){
        return sequence;
    }
}
