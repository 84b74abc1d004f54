/*
 * Maps DEFAULT_RESOURCE_ID to one fixed id; every other input returns -1.
 */
package com.netease.resource;

public class ResourceMapper
{
	public static int mapResourceId(int localResourceId)
	{
		int resultId = -1;
		
		switch (localResourceId)
		{
		case DEFAULT_RESOURCE_ID:
			resultId = 2130968576;
			break;
		default:
			break;
		}
		
		return resultId;
	}
	
	public static final int DEFAULT_RESOURCE_ID = 1;
}
