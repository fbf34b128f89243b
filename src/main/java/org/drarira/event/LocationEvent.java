/*
 * Event with no fields; an instance carries no data beyond its type.
 */
package org.drarira.event;

/**
 * 重新定位
 * 
 * 
 */
public class LocationEvent {
	public LocationEvent() {
	}
}
