// Stand-in for the Velocity API: only what the plug-in calls, written from its callers.
package com.velocitypowered.api.event.proxy;

/** Fired once when the proxy has started and loaded its plug-ins. */
public final class ProxyInitializeEvent {
}
