package com.callevex.javafilesync.service;

import java.util.Map;

import org.apache.commons.io.monitor.FileAlterationListener;

/**
 * 文件监听器存储接口
 *
 */
public interface FileAlterationListenerRepository {
    /**
     * 添加监听器
     * @param observerId 监控器ID
     * @param listener 监听器
     */
    void addListener(String observerId, FileAlterationListener listener);

    /**
     * 获取监听器
     * @param listenerId 监听器ID
     * @return 监听器
     */
    FileAlterationListener getListener(String listenerId);

    /**
     * 获取监听器
     * @param observerId 监控器ID
     * @param targetPath 远程目标目录
     * @param host 远程主机
     * @param user 远程用户
     * @param password 远程密码
     * @return 监听器
     */
    FileAlterationListener get(String observerId,String targetPath,String host,String user,String password);

    /**
     * Removes the listener stored under listenerId, the ID that the add and get calls use as the
     * key, not an observer ID.
     */
    void removeListener(String listenerId);

    /**
     * Returns listeners keyed by listener ID; observerId says which observer's listeners to load.
     */
    Map<String, FileAlterationListener> getAllListener(String observerId);
}
