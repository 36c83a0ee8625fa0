/*
 * Signals that a listener being added already exists; unchecked.
 */
package com.callevex.javafilesync.exception;

public class ListenerExistException extends JavaFileSyncException {
    public ListenerExistException(String message) {
        super(message);
    }
}
