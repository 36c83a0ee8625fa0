/*
 * Keeps FileAlterationObserver instances in a concurrent map keyed by the absolute path of each
 * observer's directory, or by that path AES-encrypted when a key was given to the constructor.
 * addObserver computes the key and returns it, and callers pass that same key to getObserver and
 * removeObserver. A second observer for the same directory replaces the first.
 */
package com.callevex.javafilesync.service.impl;

import com.callevex.javafilesync.entity.AESKey;
import com.callevex.javafilesync.service.FileAlterationObserverRepository;
import com.callevex.javafilesync.util.AESUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.monitor.FileAlterationObserver;

/**
 * FileAlterationObserverRepository
 * 内存实现形式
 */
public class MemoryFileAlterationObserverRepository implements FileAlterationObserverRepository {

    private final Map<String, FileAlterationObserver> observerMap = new ConcurrentHashMap<>();

    private AESKey aesKey;

    public MemoryFileAlterationObserverRepository(){
    }

    public MemoryFileAlterationObserverRepository(AESKey aesKey){
        this.aesKey = aesKey;
    }

    /**
     * 添加FileAlterationObserver
     * @param observer 监听者
     * @return String 监听路径的key
     */
    @Override
    public String addObserver(FileAlterationObserver observer) {
        String key = getKey(observer);
        // A null observer gives a null key, which ConcurrentHashMap rejects with a
        // NullPointerException.
        observerMap.put(key, observer);
        return key;
    }

    @Override
    public Map<String, FileAlterationObserver> getAllObserver() {
        // Returns the live map itself, so changes made through it change this repository.
        return observerMap;
    }

    /**
     * 根据key获取FileAlterationObserver
     * @param observerId 监听路径的key
     * @return FileAlterationObserver 监听者
     */
    @Override
    public FileAlterationObserver getObserver(String observerId) {
        return observerMap.get(observerId);
    }

    /**
     * 根据key删除FileAlterationObserver
     * @param observerId 监听路径的key
     */
    @Override
    public void removeObserver(String observerId) {
        observerMap.remove(observerId);
    }

    /**
     * 根据FileAlterationObserver获取key
     * @param observer FileAlterationObserver
     * @return String 监听路径的key
     */
    private String getKey(FileAlterationObserver observer) {
        if (observer != null) {
            String absolutePath = observer.getDirectory().getAbsolutePath();
            return getKey(absolutePath);
        } else {
            return null;
        }
    }

    /**
     * 根据路径获取key
     * @param absolutePath 路径
     * @return String  路径的key，如果aesKey不为空则加密
     */
    private String getKey(String absolutePath) {
        // Without a key the plain absolute path is the key, e.g. "/data/in" stays "/data/in".
        if (aesKey != null) {
            try {
                return AESUtil.encrypt(absolutePath, aesKey.getKey(),  aesKey.getIv());
            } catch (Exception e) {
                // Wraps the checked encryption failure so addObserver can keep its signature.
                throw new RuntimeException("AES加密失败", e);
            }
        }
        return absolutePath;
    }
}
