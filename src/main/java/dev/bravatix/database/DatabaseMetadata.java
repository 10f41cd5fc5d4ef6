package dev.bravatix.database;

import java.nio.file.Path;

/**
 * The opened database file and the schema version it holds.
 */
public record DatabaseMetadata(Path file, int schemaVersion) {}
