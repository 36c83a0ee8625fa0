package com.callevex.javafilesync.service;

import java.util.Map;

import org.apache.commons.io.monitor.FileAlterationObserver;

/**
 * 文件监控器存储接口
 *
 */
public interface FileAlterationObserverRepository {

    /**
     * 添加文件监控器
     * @param observer 监控器
     * @return 监控器ID
     */
    String addObserver(FileAlterationObserver observer);

    /**
     * 获取所有文件监控器
     * @return 所有文件监控器
     */
    Map<String, FileAlterationObserver> getAllObserver();

    /**
     * 获取文件监控器
     * @param observerId 监控器ID
     * @return 文件监控器
     */
    FileAlterationObserver getObserver(String observerId);

    /**
     * 删除文件监控器
     * @param observerId 监控器ID
     */
    void removeObserver(String observerId);

}
