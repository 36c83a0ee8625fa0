package com.callevex.javafilesync.service;

import com.callevex.javafilesync.bean.AlterationListenerStatus;

/**
 * Manages directory observers and the listeners attached to them; the IDs returned here are the
 * keys for every later call.
 */
public interface FileAlterationMonitorService {

    /**
     * 创建文件监控器
     * @param targetPath 被监听的目录路径
     * @return 监控器ID
     */
    String createFileAlterationObserver(String targetPath);

    /**
     * 移除文件监控器
     * @param observerId 监控器ID
     */
    boolean removeFileAlterationObserver(String observerId);

    /**
     * 添加文件监听器
     * @param observerId 监控器ID
     * @param targetPath 远程主机目标目录
     * @param host 远程主机
     * @param user 远程用户名
     * @param password 远程密码
     */
    AlterationListenerStatus addAlterationListener(String observerId, String targetPath,String host,String user, String password);

    /**
     *  移除文件监听器
     * @param observerId 监控器ID
     * @param listenerId 监听器ID
     * @return true: 移除成功 false: 移除失败
     */
    boolean removeAlterationListener(String observerId, String listenerId);
    /**
     * Stops the monitoring started when the service was built; no further change events are
     * delivered afterwards.
     */
    void close();

}
