/*
 * Lifecycle stages of the plugin, which PluginStateController moves between.
 */
package dev.bravatix.bootstrap;

public enum PluginState {
    NEW,
    STARTING,
    READY,
    FAILED,
    STOPPING,
    STOPPED
}
