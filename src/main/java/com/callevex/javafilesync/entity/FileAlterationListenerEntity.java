/*
 * Immutable holder for one stored listener. The constructor fixes all seven values and the getters
 * hand them back unchanged, so the encrypted user name and password stay encrypted in this object;
 * whoever needs the plain credentials has to decrypt them.
 */
package com.callevex.javafilesync.entity;

/**
 * A row of sync_alteration_listener; user name and password are AES-encrypted.
 */
public class FileAlterationListenerEntity {
    private final String id;
    private final String serverId;
    private final String destDir;
    private final String remoteHost;
    private final String userName;
    private final String password;
    private final String observerId;

    public FileAlterationListenerEntity(String id, String serverId, String destDir, String remoteHost,
                                        String userName, String password, String observerId) {
        this.id = id;
        this.serverId = serverId;
        this.destDir = destDir;
        this.remoteHost = remoteHost;
        this.userName = userName;
        this.password = password;
        this.observerId = observerId;
    }

    public String getId() {
        return id;
    }

    public String getDestDir() {
        return destDir;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getObserverId() {
        return observerId;
    }
}
