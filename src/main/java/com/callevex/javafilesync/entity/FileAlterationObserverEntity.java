/*
 * Immutable holder for one stored observer row: the constructor fixes its id, observer id, server
 * id and status, and getObserverId hands back the observer id.
 */
package com.callevex.javafilesync.entity;

/**
 * A row of sync_file_alteration_observer.
 */
public class FileAlterationObserverEntity {
    private final String id;
    private final String observerId;
    private final String serverId;
    private final String status;

    public FileAlterationObserverEntity(String id, String observerId, String serverId, String status) {
        this.id = id;
        this.observerId = observerId;
        this.serverId = serverId;
        this.status = status;
    }

    public String getObserverId() {
        return observerId;
    }
}
