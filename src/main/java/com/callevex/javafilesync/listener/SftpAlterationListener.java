/*
 * Mirrors changes in a local directory tree onto a remote host over SFTP, as a commons-io listener
 * attached to a FileAlterationObserver. Each create or delete callback maps the local file to a
 * path under destDir and, when the SftpFileOperator reports a connection, acts at once; otherwise
 * it puts a coded FileType on linkedQueue. A single-thread scheduler started by the constructor
 * checks every minute and, while connected, replays at most one queued event per run. File changes
 * are handled as file creations, directory changes are only logged, and destroy stops the
 * scheduler thread and releases the operator.
 */
package com.callevex.javafilesync.listener;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.callevex.javafilesync.bean.FileOpStatus;
import com.callevex.javafilesync.bean.UploadStatus;
import com.callevex.javafilesync.util.SftpFileOperator;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpAlterationListener implements FileAlterationListener {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final String sourceDir;
    private final String destDir;
    private final SftpFileOperator fileOperator;
    private String remoteHost;
    private String remoteUser;
    private String remotePassword;
    /**
     * Single worker thread for the once-a-minute replay task; it runs until destroy shuts it down.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds events that arrived while disconnected, in arrival order; the replay task removes one
     * per run, so 5 queued events take about 5 minutes to drain once connected.
     */
    private final ConcurrentLinkedQueue<FileType> linkedQueue = new ConcurrentLinkedQueue<>();

    /**
     * Builds the SFTP operator from the given credentials, which may throw JSchException, then
     * starts the replay schedule, whose first run is immediate. The later setters for host, user
     * and password change only these fields, not the operator already built.
     */
    public SftpAlterationListener(String sourceDir, String destDir, String remoteHost, String remoteUser, String remotePassword) throws JSchException {
        this.sourceDir = sourceDir;
        this.destDir = destDir;
        this.remoteHost = remoteHost;
        this.remoteUser = remoteUser;
        this.remotePassword = remotePassword;
        fileOperator = new SftpFileOperator(remoteHost, remoteUser, remotePassword);
        doScheduleAtFixedRate();
    }

    @Override
    public void onStart(FileAlterationObserver observer) {
        logger.debug("【{}】【{}】文件接收服务已启动： ", remoteHost, destDir);
    }

    @Override
    public void onDirectoryCreate(File directory) {
        // Creates the remote directory now if connected, otherwise queues it with code 1 for the
        // replay task.
        if (fileOperator.isConnect()) {
            doDirectoryCreate(directory);
        } else {
            linkedQueue.offer(new FileType(1, directory));
        }
    }

    @Override
    public void onDirectoryChange(File directory) {
        logger.info("修改目录 " + directory.getAbsolutePath());
    }

    @Override
    public void onDirectoryDelete(File directory) {
        if (fileOperator.isConnect()) {
            doDirectoryDelete(directory);
        } else {
            linkedQueue.offer(new FileType(2, directory));
        }
    }

    @Override
    public void onFileCreate(File file) {
        if (fileOperator.isConnect()) {
            doFileCreate(file);
        } else {
            linkedQueue.offer(new FileType(3, file));
        }
    }

    /**
     * A modified file goes through the same path as a new one, so while disconnected it is queued
     * with code 3.
     */
    @Override
    public void onFileChange(File file) {
        onFileCreate(file);
    }

    @Override
    public void onFileDelete(File file) {
        if (fileOperator.isConnect()) {
            doFileDelete(file);
        } else {
            linkedQueue.offer(new FileType(4, file));
        }
    }

    /**
     * The observer calls onStart and onStop around each polling pass, so the operator is closed at
     * the end of every pass.
     */
    @Override
    public void onStop(FileAlterationObserver observer) {
        logger.debug("【{}】【{}】文件接收服务已关闭： ", remoteHost, destDir);
        fileOperator.close();
    }

    /**
     * 释放资源
     */
    public void destroy() {
        // Closes the operator and its schedule, then stops the replay executor; shutdown cancels
        // the periodic task, so events still in linkedQueue are not sent.
        fileOperator.close();
        fileOperator.closeSchedule();
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
    }

    /**
     * 获取返回的远程路径
     */
    private String getRemoteRelatePath(File file) {
        Path oldRootPath = Paths.get(sourceDir);
        Path newRootPath = Paths.get(destDir);
        // Maps a local file to its remote twin: with sourceDir /data/src, destDir /backup and file
        // /data/src/a/b.txt, the relative part a/b.txt resolves to /backup/a/b.txt. sourceDir must
        // be absolute like the file path, or relativize throws IllegalArgumentException.
        Path relativePath = oldRootPath.relativize(Paths.get(file.getAbsolutePath()));
        // Backslashes become slashes so a path built on Windows, such as \backup\a\b.txt, reaches
        // the SFTP server as /backup/a/b.txt.
        return newRootPath.resolve(relativePath).toString().replace("\\", "/");
    }

    /**
     * 创建远程目录
     * @param directory 目录的路径
     */
    private void doDirectoryCreate(File directory) {
        String path = getRemoteRelatePath(directory);

        try {
            FileOpStatus mkdir = fileOperator.mkdir(path);
            // Other mkdir results, such as EXIST, are not logged.
            if (FileOpStatus.SUCCESS == mkdir) {
                logger.debug("【{}】 【{}】 目录创建成功", remoteHost, path);
            }
        } catch (JSchException | SftpException e) {
            logger.error("远程目录【{}】【{}】创建失败，异常原因为：{}", remoteHost, path, e.getLocalizedMessage());
        }
    }

    /**
     * 删除远程目录
     */
    private void doDirectoryDelete(File directory) {
        String remoteRelatePath = getRemoteRelatePath(directory);
        try {
            fileOperator.deleteDir(remoteRelatePath);
            logger.info("远程目录【{}】【{}】删除成功。", remoteHost, remoteRelatePath);
        } catch (JSchException | SftpException e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建文件
     */
    private void doFileCreate(File file) {
        try {
            String localFilePath = file.getAbsolutePath();
            String destPath = getRemoteRelatePath(file);
            // The returned UploadStatus is only passed to printLog for logging; it does not affect
            // later events.
            UploadStatus copy = fileOperator.copy(localFilePath, destPath);
            printLog(copy, destPath);
        } catch (JSchException | SftpException e) {
            logger.error("文件【{}】【{}】上传失败，异常原因为：{}", remoteHost, file.getAbsolutePath(), e.getLocalizedMessage());
        }
    }

    /**
     * 删除文件
     */
    private void doFileDelete(File file) {
        String remoteFilePath = getRemoteRelatePath(file);
        try {
            logger.debug("开始删除远程文件【{}】【{}】", remoteHost, remoteFilePath);
            fileOperator.delete(getRemoteRelatePath(file));
            logger.info("远程文件【{}】【{}】删除成功。", remoteHost, remoteFilePath);
        } catch (JSchException | SftpException e) {
            logger.error("远程文件【{}】【{}】删除失败，异常原因为：{}", remoteHost, remoteFilePath, e.getLocalizedMessage());
        }
    }

    private void doScheduleAtFixedRate() {
        // Each run takes at most one event, and only while connected; while disconnected the queue
        // is left untouched.
        executor.scheduleAtFixedRate(() -> {
            if (fileOperator.isConnect()) {
                FileType poll = linkedQueue.poll();
                if (poll != null) {
                    switch (poll.getType()) {
                        case 1:
                            doDirectoryCreate(poll.getFile());
                            break;
                        case 2:
                            doDirectoryDelete(poll.getFile());
                            break;
                        case 3:
                            doFileCreate(poll.getFile());
                            break;
                        case 4:
                            // Code 4 goes back through onFileDelete, so if the connection has
                            // dropped again the event is queued once more at the tail.
                            onFileDelete(poll.getFile());
                            break;
                    }
                }
            }
        }, 0, 1, TimeUnit.MINUTES);
    }

    /**
     * 打印日志用
     */
    private void printLog(UploadStatus status, String destPath) {
        // Maps each upload result to a log level: an existing file logs at debug, success at info,
        // and the three failure kinds at error.
        switch (status) {
            case FILE_EXIST:
                logger.debug("文件【{}】【{}】已经存在,无需上传。",remoteHost, destPath);
                break;

            case UPLOAD_SUCCESS:
                logger.info("文件【{}】【{}】上传成功。", remoteHost, destPath);
                break;
            case UPLOAD_FAILED:
                logger.error("文件【{}】【{}】上传失败。", remoteHost, destPath);
                break;
            case NOT_PERMISSION:
                logger.error("文件【{}】【{}】权限不足。",remoteHost, destPath);
                break;
            case NETWORK_ERROR:
                logger.error("文件【{}】【{}】上传发生网络错误。", remoteHost, destPath);
                break;
        }
    }

    /**
     * 文件类型
     */
    private static class FileType {
        // 1 创建目录 2 删除目录 3 创建文件 4 删除文件
        private Integer type;
        private File file;

        public FileType(Integer type, File file) {
            this.type = type;
            this.file = file;
        }

        public Integer getType() {
            return type;
        }

        public void setType(Integer type) {
            this.type = type;
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public String getRemoteUser() {
        return remoteUser;
    }

    public void setRemoteUser(String remoteUser) {
        this.remoteUser = remoteUser;
    }

    public String getRemotePassword() {
        return remotePassword;
    }

    public void setRemotePassword(String remotePassword) {
        this.remotePassword = remotePassword;
    }

    public String getSourceDir() {
        return sourceDir;
    }

    public String getDestDir() {
        return destDir;
    }
}
