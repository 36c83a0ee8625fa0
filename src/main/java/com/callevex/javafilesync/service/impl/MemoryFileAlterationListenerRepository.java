/*
 * Keeps SFTP listeners in memory under an MD5 hash of the server ID, observer ID, remote host,
 * destination directory and the AES-encrypted user name and password, joined with colons.
 * addListener builds that key and stores the listener in one map and its observer ID in a second
 * map under the same key. get rebuilds the key from plain credentials, so callers can find a
 * listener without knowing its hash. getAllListener uses the second map to pick one observer's
 * listeners, and removeListener clears both maps.
 */
package com.callevex.javafilesync.service.impl;

import com.callevex.javafilesync.entity.AESKey;
import com.callevex.javafilesync.listener.SftpAlterationListener;
import com.callevex.javafilesync.service.FileAlterationListenerRepository;
import com.callevex.javafilesync.service.FileAlterationObserverRepository;
import com.callevex.javafilesync.util.AESUtil;
import com.callevex.javafilesync.util.MD5Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.monitor.FileAlterationListener;

/**
 * 内存形式监听者存储
 */
public class MemoryFileAlterationListenerRepository implements FileAlterationListenerRepository {

    /**
     * Keyed by the MD5 hash built in addListener; a concurrent map, so listeners can be added and
     * removed from different threads.
     */
    private Map<String, FileAlterationListener> listenerMap = new ConcurrentHashMap<>();

    /**
     * The observer ID of each listener, by the same keys as listenerMap.
     */
    private final Map<String, String> observerIds = new ConcurrentHashMap<>();

    /**
     * First part of every key, so two servers with otherwise equal settings get different keys;
     * with the no-argument constructor it stays null and joins the key as the text "null".
     */
    private String serverId;

    /**
     * Must be set, by constructor or setAesKey, before addListener or get, because both read its
     * key and IV.
     */
    private AESKey aesKey;

    private FileAlterationObserverRepository observerRepository;

    public MemoryFileAlterationListenerRepository() {
        this.observerRepository = new MemoryFileAlterationObserverRepository();
    }

    public MemoryFileAlterationListenerRepository(String serverId, AESKey aesKey) {
        this.serverId = serverId;
        this.aesKey = aesKey;
        this.observerRepository = new MemoryFileAlterationObserverRepository(aesKey);
    }

    /**
     * 添加监听器
     * @param observerId 监听者id
     * @param listener 监听器，仅存储SftpAlterationListener，key为服务器、监听者、远程信息及加密后的用户名密码拼接后的MD5
     */
    @Override
    public void addListener(String observerId, FileAlterationListener listener) {
        // Listeners of any other type are dropped without an error or a log line.
        if (listener instanceof SftpAlterationListener) {
            SftpAlterationListener sftpAlterationListener = (SftpAlterationListener) listener;
            String remoteHost = sftpAlterationListener.getRemoteHost();
            String userName = sftpAlterationListener.getRemoteUser();
            String password = sftpAlterationListener.getRemotePassword();
            String destDir = sftpAlterationListener.getDestDir();
            try {
                userName = AESUtil.encrypt(userName, aesKey.getKey(),  aesKey.getIv());
                password = AESUtil.encrypt(password, aesKey.getKey(),  aesKey.getIv());
            } catch (Exception e) {
                // An encryption failure is rethrown unchecked before either map changes, so
                // nothing is stored.
                throw new RuntimeException(e);
            }

            // For example serverId "s1", observerId "o1", host "h1" and destDir "/in" give
            // "s1:o1:h1:/in:<enc user>:<enc password>"; adding the same five values again
            // overwrites the earlier listener.
            String generateStr = serverId + ":" + observerId + ":" + remoteHost + ":" + destDir + ":" + userName + ":" + password;
            String key = MD5Util.md5(generateStr);
            listenerMap.put(key, sftpAlterationListener);
            observerIds.put(key, observerId);
        }
    }

    @Override
    public FileAlterationListener getListener(String listenerId) {
        return listenerMap.get(listenerId);
    }

    @Override
    public FileAlterationListener get(String observerId, String targetPath, String host, String user, String password) {
        // The key is built as addListener builds it: the same field order, user and password
        // encrypted.
        try {
            user = AESUtil.encrypt(user, aesKey.getKey(),  aesKey.getIv());
            password = AESUtil.encrypt(password, aesKey.getKey(),  aesKey.getIv());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        String key = MD5Util.md5(serverId + ":" + observerId + ":" + host + ":" + targetPath + ":" + user + ":" + password);
        // Returns null when no listener was stored under the rebuilt key.
        return getListener(key);
    }


    @Override
    public void removeListener(String listenerId) {
        listenerMap.remove(listenerId);
        observerIds.remove(listenerId);
    }

    @Override
    public Map<String, FileAlterationListener> getAllListener(String observerId) {
        // The returned map is a copy holding only this observer's listeners.
        return listenerMap.entrySet().stream()
                .filter(entry -> observerId.equals(observerIds.get(entry.getKey())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * get encrypts with whichever key is current when it is called, while stored keys were hashed
     * with the key current when they were added.
     */
    public void setAesKey(AESKey aesKey) {
        this.aesKey = aesKey;
    }
}
