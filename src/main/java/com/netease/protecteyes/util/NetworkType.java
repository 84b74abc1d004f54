package com.netease.protecteyes.util;

/**
 * Connection kinds set by NetworkUtil.updateNetworkState. EWirelessWAPI is never assigned
 * there.
 */
public enum NetworkType {

	EWirelessNULL, //!<无网络可用
	EWirelessUnknow, //!<无法识别的网络
	EWirelessWAP,	//!<移动网络WAP方式接入
	EWirelessNET,	//!<移动网络直接接入
	EWirelessWIFI,	//!<wifi接入
	EWirelessWAPI, //!<未使用
}
