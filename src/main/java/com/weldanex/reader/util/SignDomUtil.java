/*
 * Thin dom4j helpers for building signature XML: documents with a named root, and elements that
 * are empty, carry text, or take attributes from a map. It also parses XML text with external
 * entities and external DTD loading turned off, so only the given string is read.
 */
package com.weldanex.reader.util;

import java.io.StringReader;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SignDomUtil {

    /**
     * 创建Document。
     */
    public static Document createDocument(String rootElementName) {
        return DocumentHelper.createDocument(SignDomUtil.createElement(rootElementName));
    }

    /**
     * Gives the same root structure as createDocument, but the root is added through the document
     * instead of being built separately first.
     */
    public static Document createDocumentNo(String rootElementName) {
        Document document = DocumentHelper.createDocument();
        document.addElement(rootElementName);
        return document;
    }

    /**
     * 创建不含内文的Element。
     */
    public static Element createElement(String elementName) {

        return DocumentHelper.createElement(elementName);
    }

    /**
     * 创建含内文的Element。
     */
    public static Element createElement(String elementName, String text) {

        Element element = DocumentHelper.createElement(elementName);
        element.setText(text);

        return element;
    }

    /**
     * 创建含属性Map的Element。
     */
    public static Element createElement(String elementName, Map<String, String> attrs) {

        Element element = DocumentHelper.createElement(elementName);

        // A null map gives an element with no attributes. Attributes are added in the map's
        // iteration order, which sets their order in the output.
        if (attrs != null) {
            for (Map.Entry<String, String> entry : attrs.entrySet()) {
                element.addAttribute(entry.getKey(), entry.getValue());
            }
        }

        return element;
    }

    /**
     * 解析XML文本，不加载外部实体与外部DTD。
     */
    public static Document parseText(String xmlText) throws Exception {
        SAXReader reader = new SAXReader();
        // With both entity features off, entity references pointing outside the string are not
        // fetched.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // setFeature throws if the underlying SAX parser does not recognize a feature, and that
        // exception reaches the caller.
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Malformed XML makes dom4j throw a DocumentException, which callers see through the
        // declared Exception.
        return reader.read(new StringReader(xmlText));
    }
}
