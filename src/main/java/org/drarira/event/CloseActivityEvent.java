/*
 * Event type with no fields whose class alone carries the message.
 */
package org.drarira.event;

/**
 * 设置界面关闭事件
 * 
 * 
 */
public class CloseActivityEvent {

	public CloseActivityEvent() {
	}
}
