/*
 * Event type with no fields; posting an instance is itself the signal.
 */
package org.drarira.event;

/**
 * 更新孩子信息事件
 * 
 * 
 */
public class ChildrenListEvent {
	public ChildrenListEvent() {

	}
}
