/*
 * Binds settings under the file.sync prefix: the id of this server, the storage type (jdbc or mem)
 * that decides which repository configuration loads, and a nested AES key block whose fields are
 * bound as their own properties.
 */
package com.callevex.javafilesync.bean;

import com.callevex.javafilesync.entity.AESKey;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties(prefix = "file.sync")
public class FileSyncProperties {
    /**
     * 服务的id
     */
    private String serverId;
    /**
     * 存储的介质的类型 有效值：jdbc mem
     */
    private String storeType;
    /**
     * Starts as an empty AESKey, so getAesKey is non-null unless the setter is given null.
     */
    @NestedConfigurationProperty
    private AESKey aesKey = new AESKey();

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public AESKey getAesKey() {
        return aesKey;
    }

    public void setAesKey(AESKey aesKey) {
        this.aesKey = aesKey;
    }

    public String getStoreType() {
        return storeType;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }
}
