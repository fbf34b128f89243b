/*
 * Event carrying one pid string, fixed at construction and read via getmPid.
 */
package org.drarira.event;

/**
 * 更新孩子信息事件
 * 
 * 
 */
public class UpdateFragmentEvent {

	private String pid;

	public UpdateFragmentEvent(String pid) {
		this.pid = pid;
	}

	public String getmPid() {
		return pid;
	}
}
