package com.netease.xml;

import java.util.Map;

import org.xml.sax.Attributes;

/*
 * XmlHandlerListener is the interface for the class
 * which will be interested in XML file parsing.
 */
public interface XmlHandlerListener
{	
	void onStartDocument();
	void onEndDocument();
	void onNamespaceMap(Map namespcemap);
	
	void onCharacters(char[] ch, int start, int length);
	
	boolean onEndElement(String namespase,String lname,String qname);
	
	boolean onStartElement(String namespace,String lname,String qname,Attributes attr);
}
