/*
 * Runs a unit of repository work on the given connection as one transaction. It commits when the
 * work returns, and on any throwable it rolls back and rethrows. The caller's auto-commit setting
 * is restored either way.
 */
package dev.bravatix.database.repository;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Runs repository work as one transaction: committed when it returns, rolled back on any failure.
 */
final class RepositoryTransactions {
    private RepositoryTransactions() {
    }

    static <T> T run(final Connection connection, final Work<T> work) throws SQLException {
        final boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            final T result = work.run();
            connection.commit();
            return result;
        } catch (final Throwable exception) {
            connection.rollback();
            throw exception;
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }

    @FunctionalInterface
    interface Work<T> {
        T run() throws SQLException;
    }
}
