/*
 * Jackson XML mapping for a root element named yh. The text field is its text content, and
 * fileLength and fk become attributes l and c; Lombok generates the accessors, equals, hashCode
 * and toString.
 */
package com.weldanex.reader.util;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import lombok.Data;

@JacksonXmlRootElement(localName = "yh")
@Data
public class XMLResult {

    @JacksonXmlProperty(isAttribute = true, localName = "l")
    private String fileLength;

    @JacksonXmlText
    private String text;

    @JacksonXmlProperty(isAttribute = true, localName = "c")
    private String fk;
}
