/*
 * Unchecked base exception for file-sync failures, carrying only a message.
 */
package com.callevex.javafilesync.exception;

public class JavaFileSyncException extends RuntimeException {
    public JavaFileSyncException(String message) {
        super(message);
    }
}
