/*
 * Event carrying one city string, fixed at construction and read via getmCity.
 */
package org.drarira.event;

/**
 * 更新首页当前城市事件
 * 
 * 
 */
public class UpdateCityEvent {

	private String mCity;

	public UpdateCityEvent(String city) {
		this.mCity = city;
	}

	public String getmCity() {
		return mCity;
	}
}
