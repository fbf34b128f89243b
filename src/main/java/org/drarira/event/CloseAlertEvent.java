/*
 * Event carrying one int position, fixed at construction and read via getPostion.
 */
package org.drarira.event;

/**
 * 查看消息事件
 * 
 * 
 */
public class CloseAlertEvent {

	private int postion;

	public CloseAlertEvent(int position) {
		this.postion = position;
	}

	public int getPostion() {
		return postion;
	}
}
