// Stand-in for the Velocity API: only what the plug-in calls, written from its callers.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.util.ProxyVersion;

import java.net.InetSocketAddress;

public interface ProxyServer {
    ProxyVersion getVersion();

    InetSocketAddress getBoundAddress();
}
