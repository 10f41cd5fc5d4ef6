// Stand-in for Paper's API: the kind of interaction.
package org.bukkit.event.block;

public enum Action { PHYSICAL }
