/*
 * Carries either just an address, where an empty one means the alert was sent and the page should
 * close, or a picked address with coordinates. The one-argument form leaves lat and lon at 0.
 */
package org.drarira.event;

/**
 * 发布预警页面事件：地址为空表示预警已发布、关闭编辑页；否则带回地图上选中的地址和坐标
 */
public class CloseSendEvent {

	private String address;
	private double lat;
	private double lon;

	public CloseSendEvent(String address) {
		this.address = address;
	}

	public CloseSendEvent(String address, double lat, double lon) {
		this.address = address;
		this.lat = lat;
		this.lon = lon;
	}

	public String getAddress() {
		return address;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
}
