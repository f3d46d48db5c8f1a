/*
 * Serializable type for the certificate digest list extension, declaring no fields beyond its
 * serialVersionUID.
 */
package com.weldanex.reader.ses.v4;

import java.io.Serializable;

/**
 * 证书摘要列表。
 * <br>
 * <b>扩展域</b>为证书摘要列表时，该扩展域指明以签章者签名证书为根的证书链中的所有证书的摘要值。
 * */
public class CertDigestList implements Serializable {

    private static final long serialVersionUID = 1L;


}
