/*
 * Logs the progress of one SFTP upload of a local file: a start message at init, running byte
 * counts from count, and a final message at end. count logs at most about once every two seconds,
 * except that reaching exactly 100 percent is always logged. The size shown comes from the local
 * file when the monitor is built, not from the max value JSch passes to init.
 */
package com.callevex.javafilesync.util;

import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpProgressMonitorImpl implements SftpProgressMonitor {

    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Adds up across count calls and is never reset, so each upload needs its own monitor.
     */
    long transferredBytes = 0;
    private final File localFile;
    long fileSize;
    LocalDateTime currentDateTime;

    private String remoteHost;
    public SftpProgressMonitorImpl(File localFile, String remoteHost){
        this.localFile = localFile;
        this.fileSize = localFile.length();
        this.remoteHost = remoteHost;
    }

    @Override
    public void init(int op, String src, String dest, long max) {
        logger.debug("开始上传文件【{}】到【{}】服务器，大小为{}字节。", this.localFile.getAbsolutePath(), remoteHost, fileSize);
        currentDateTime = LocalDateTime.now();
    }

    @Override
    public boolean count(long count) {
        transferredBytes += count;
        // For example 5,000 of 10,000 bytes gives 50.0; for an empty file the double division
        // gives NaN or Infinity instead of throwing.
        double percent = transferredBytes * 100.0 / fileSize;
        if (percent == 100) {
            logger.debug("已上传 {}/{} 字节 ({}%)", transferredBytes, fileSize, percent);
        } else {
            // 如果大于2秒，则打印一次，减少打印次数
            int i = LocalDateTime.now().minusSeconds(2).compareTo(currentDateTime);
            if (i > 0) {
                currentDateTime = LocalDateTime.now();
                logger.debug("已上传 {}/{} 字节 ({}%)", transferredBytes, fileSize, percent);
            }
        }
        // Returning true lets JSch continue the transfer; false would cancel it.
        return true;
    }

    @Override
    public void end() {
        logger.debug("文件【{}】已经上传到【{}】服务器",this.localFile.getAbsolutePath(), remoteHost);
    }
}
