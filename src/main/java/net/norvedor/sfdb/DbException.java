/*
 * Unchecked exception, optionally with a message; Db throws it when an insert affects other than
 * one row.
 */
package net.norvedor.sfdb;

public class DbException extends RuntimeException {
    public DbException() {
    }

    public DbException(String message) {
        super(message);
    }
}
