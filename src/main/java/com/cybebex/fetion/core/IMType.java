/*
 * Six kinds a received IM can be sorted into, including buddy-add and delete outcomes.
 */
package com.cybebex.fetion.core;

// 用于根据IM的类型判断是那种消息
public enum IMType {
	Text,
	SMS,
	AddBuddyRequest,
	AddBuddyResult,
	DeleteBuddyResult,
	Internal,
}
