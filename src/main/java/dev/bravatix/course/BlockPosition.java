/*
 * Immutable integer block coordinates, compared by value in sets and maps.
 */
package dev.bravatix.course;

public record BlockPosition(int x, int y, int z) {}
