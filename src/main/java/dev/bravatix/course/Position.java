package dev.bravatix.course;

/**
 * A point in a world with the facing to restore, as stored for return positions and holograms.
 */
public record Position(double x, double y, double z, float yaw, float pitch) {}
