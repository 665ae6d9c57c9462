/*
 * Callback through which a connectivity change delivers the new network type code.
 */
package com.ixrenix.netspeed.a;

/**
 * 当网络变化时的接口:用于显示对应的图标
 */
public interface NetworkListener {
	public void onNetworkChanged(int netType);
}
