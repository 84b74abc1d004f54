/*
 * Holds the operating system name as constants, in capitalized and lowercase forms.
 */
package com.netease.platform;

public class PlatformNames
{
	//public members
	public static final String OS_NAME_CAPITALIZED = "Android";
	
	public static final String OS_NAME = "android";
}
