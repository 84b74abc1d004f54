package com.netease.xml;

/**
 * Exception class specifying exceptional cases while XML file parsing.
 */
public class XmlParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public XmlParseException(String message)
	{
		super(message);
	}
}
