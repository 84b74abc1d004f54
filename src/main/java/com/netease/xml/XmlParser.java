package com.netease.xml;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Parses one XML stream with SAX and hands the events to an XmlHandlerListener through
 * XmlParserHandler. The parser is namespace-aware, so the handler receives local names.
 */
public class XmlParser {
    private final XmlParserHandler handler;
    private final InputStream stream;
    private final int bufferSize;

    public XmlParser(XmlHandlerListener listener, InputStream stream, int bufferSize) {
        this.handler = new XmlParserHandler(listener);
        this.stream = stream;
        this.bufferSize = bufferSize;
    }

    /**
     * Returns false when the stream cannot be read or is not well-formed XML.
     */
    public boolean parse() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new BufferedInputStream(stream, bufferSize), handler);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
