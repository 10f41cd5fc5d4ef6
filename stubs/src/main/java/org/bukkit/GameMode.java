// Stand-in for Paper's API: a player's game mode.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, SPECTATOR }
