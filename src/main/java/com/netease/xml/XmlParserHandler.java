/*
 * SAX handler that forwards document, element, character and namespace events to a single
 * XmlHandlerListener. startPrefixMapping records each namespace URI with its prefix in prefixMap.
 * Element events then look up the prefix by the element's URI before calling the listener, so
 * mappings must arrive before the elements that use them, as SAX delivers them.
 */
package com.netease.xml;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class extends DefaultHandler by adding XML events handling code
 * and forwards the events to an XmlHandlerListener so that its owner can perform extra operations.
 */
public class XmlParserHandler extends DefaultHandler
{	
	//public functions
	public XmlParserHandler(XmlHandlerListener listener)
	{
		this.listener = listener;
	}
	
	
	@Override
	public void characters(char[] ch, int start, int length) 
	throws SAXException
	{
		super.characters(ch, start, length);
		
		this.listener.onCharacters(ch, start, length);
	}

	@Override
	public void endDocument()   throws SAXException
	{
		super.endDocument();
		this.listener.onEndDocument();
	}

	@Override
	public void endElement(String namespace, String localname,  String qname) throws SAXException
	{
		super.endElement(namespace, localname, qname);
		String prefix=(String) prefixMap.get(namespace);
		// The listener receives the prefix in its lname slot and the local name in its qname slot.
		// The prefix is null for a URI with no recorded mapping, and the qualified name is not
		// passed on.
		this.listener.onEndElement(namespace, prefix, localname);
	}

	@Override
	public void endPrefixMapping(String prefix)   throws SAXException
	{
		super.endPrefixMapping(prefix);
	}

	

	@Override
	public void startDocument()   throws SAXException
	{
		super.startDocument();
		this.listener.onStartDocument();
	}

	@Override
	public void startElement(String namespace, String localname,  String qname, Attributes attr)  throws SAXException
	{
		super.startElement(namespace, localname, localname, attr); 
		String prefix=(String) prefixMap.get(namespace);
		this.listener.onStartElement(namespace, prefix, localname, attr);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
	{	
		try
		{
			super.startPrefixMapping(prefix, uri);
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		
		// A later mapping for the same URI replaces the earlier prefix. endPrefixMapping removes
		// nothing, so entries stay in the map for the rest of the parse.
		prefixMap.put(uri, prefix);
		this.listener.onNamespaceMap(prefixMap);
	}
	

	
	//members
	XmlHandlerListener listener;
	Map prefixMap=new HashMap();
	
	static final String TAG = "XMLHandler";
}
