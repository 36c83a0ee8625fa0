/*
 * Wraps one JSch SSH session and SFTP channel to a single host with password login, and offers
 * upload, delete, rename, mkdir and existence checks on remote paths. Each public operation starts
 * with doConnect, which keeps an open channel or opens a new session and channel; nested calls
 * such as copy calling exists and mkdir reach doConnect again, which leaves a live channel as it
 * is. A single-thread scheduler probes the host every 10 seconds and stores the answer that
 * isConnect returns. close releases the session and channel, while closeSchedule stops the probe
 * thread.
 */
package com.callevex.javafilesync.util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.callevex.javafilesync.bean.FileOpStatus;
import com.callevex.javafilesync.bean.UploadStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpFileOperator {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Null until the first successful doConnect, then replaced only by doConnect.
     */
    private Session session;

    private ChannelSftp sftpChannel;

    private final String remoteHost;

    private final String remoteUser;

    private final String remotePassword;

    /**
     * Written by the scheduler thread every 10 seconds and read through isConnect.
     */
    private boolean isConnect;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public SftpFileOperator(String remoteHost, String remoteUser, String remotePassword) throws JSchException {
        this.remoteHost = remoteHost;
        this.remoteUser = remoteUser;
        this.remotePassword = remotePassword;
        // 1、初始化sftp
        // A failed first connection is only logged, so construction succeeds even when the host
        // is unreachable.
        try {
            doConnect();
        } catch (JSchException e) {
            logger.error("【{}】服务器连接异常，异常信息为：{}", remoteHost, e.getLocalizedMessage());
        }

        // 2、 每隔10秒检测一次连接状态
        executor.scheduleAtFixedRate(
                () -> {
                    // The probe opens its own short-lived session when the main one is down, so a
                    // true result does not reconnect the main session; the next doConnect does
                    // that.
                    isConnect = canConnect();
                    if (isConnect) {
                        logger.debug("【{}】连接成功", remoteHost);
                    } else {
                        logger.debug("【{}】连接失败", remoteHost);
                    }
                },
                0,
                10,
                TimeUnit.SECONDS
        );
    }

    /**
     * 上传文件
     *
     * @param localFilePath 基于本地文件创建远程文件
     * @param destPath      远程文件磁盘上的路径,应该使用UNIX格式
     * @return UploadStatus 上传结果
     * @exception JSchException 当Sftp对信道连接无效时
     * @exception SftpException 当访问文件发生异常时
     */
    public UploadStatus copy(String localFilePath, String destPath) throws JSchException, SftpException {
        // 1、初始化sftp
        doConnect();

        // 2、判断文件是否存在
        if (exists(destPath))
            return UploadStatus.FILE_EXIST;

        // 3、创建父目录
        Path path = Paths.get(destPath);
        // A bare name has no parent to create.
        Path parent = path.getParent();
        if (parent != null) {
            // On Windows the parent of "/data/in/a.txt" prints as "\data\in", and SFTP needs
            // "/data/in".
            String parentPath = parent.toString().replace("\\", "/");
            this.mkdir(parentPath);
        }

        // try-with-resources closes the local stream whether or not the upload succeeds.
        try (InputStream inputStream = Files.newInputStream(Paths.get(localFilePath))) {
            sftpChannel.put(inputStream,
                    destPath,
                    new SftpProgressMonitorImpl(new File(localFilePath), remoteHost));
            return UploadStatus.UPLOAD_SUCCESS;
        } catch (SftpException e) {
            // Only a permission error gets its own status, and it returns before the disconnect
            // below; a missing path or any other failure ends in UPLOAD_FAILED.
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                logger.error("远程文件路径不存在！");
            } else if (e.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) {
                logger.error("无权限上传文件！");
                return UploadStatus.NOT_PERMISSION;
            } else {
                logger.error("文件上传失败，异常信息为:{}", e.getLocalizedMessage());
            }
            e.printStackTrace();
        } catch (IOException e) {
            logger.error("文件上传失败，异常信息为:{}", e.getLocalizedMessage());
        }
        // After this, the next doConnect decides from sftpChannel.isClosed() whether to open a new
        // channel.
        sftpChannel.disconnect();
        session.disconnect();
        return UploadStatus.UPLOAD_FAILED;
    }

    /**
     * 删除文件夹
     *
     * @param remoteFilePath 远程文件路径
     * @exception JSchException 当Sftp对信道连接无效时
     * @exception SftpException 当删除远程文件出现问题时
     */
    public void deleteDir(String remoteFilePath) throws JSchException, SftpException {
        // 初始化sftp
        doConnect();
        try {
            if (this.exists(remoteFilePath)) {
                // A missing path is a no-op, not an error.
                sftpChannel.rmdir(remoteFilePath);
            }
        } catch (SftpException e) {
            logger.error("远程文件目录【{}】【{}】删除失败，异常原因为：{}",
                    remoteHost, remoteFilePath, e.getLocalizedMessage());
            // Unlike delete, the failure reaches the caller.
            throw e;
        }
    }

    /**
     * 删除文件
     *
     * @param remoteFilePath 远程文件路径
     * @exception JSchException 当Sftp对信道连接无效时
     * @exception SftpException 当删除远程文件出现问题时
     */
    public void delete(String remoteFilePath) throws JSchException, SftpException {
        // 初始化sftp
        doConnect();
        try {
            if (this.exists(remoteFilePath)) {
                sftpChannel.rm(remoteFilePath);
            }
        } catch (SftpException e) {
            // Unlike deleteDir, a failure is only logged, so the caller sees a normal return.
            logger.error("远程文件【{}】【{}】删除失败，异常原因为：{}",
                    remoteHost, remoteFilePath, e.getLocalizedMessage());
        }
    }

    /**
     * 重命名
     *
     * @param remoteFilePath 原远程文件路径
     * @param newName 新远程文件路径
     * @exception JSchException 当Sftp对信道连接无效时
     * @exception SftpException 当重命名远程文件出现问题时
     */
    public void rename(String remoteFilePath, String newName) throws JSchException, SftpException {
        doConnect();
        logger.debug("开始重命名远程文件【{}】", remoteFilePath);
        try {
            // A failure is rethrown after logging.
            sftpChannel.rename(remoteFilePath, newName);
        } catch (SftpException e) {
            logger.error(
                    "远程文件【{}】重命名产生异常，具体异常信息为：{}",
                    remoteFilePath,
                    e.getLocalizedMessage());
            throw e;
        }
    }

    /**
     * 创建目录
     *
     * @param remoteDirPath 远程文件路径
     * @return FileOpStatus 创建状态
     * @exception JSchException 当Sftp对信道连接无效时
     * @exception SftpException 当访问文件发生异常时
     */
    public FileOpStatus mkdir(String remoteDirPath) throws JSchException, SftpException {
        // 初始化sftp
        doConnect();
        // Any existing entry, file or directory, counts as SUCCESS.
        if (!this.exists(remoteDirPath)) {
            try {
                sftpChannel.mkdir(remoteDirPath);
            } catch (SftpException e) {
                if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                    // A missing parent is created first, then this path is retried. For example,
                    // with only "/a" present, mkdir("/a/b/c") fails, mkdir("/a/b") succeeds, and
                    // the retry creates "/a/b/c".
                    Path parent = Paths.get(remoteDirPath).getParent();
                    FileOpStatus mkdir = this.mkdir(parent.toString().replace("\\", "/"));
                    if (FileOpStatus.SUCCESS != mkdir) {
                        logger.error("创建文件【{}】【{}】失败", remoteHost, remoteDirPath);
                        e.printStackTrace();
                        return FileOpStatus.UNKNOWN;
                    } else {
                        return this.mkdir(remoteDirPath);
                    }
                } else if (e.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) {
                    logger.error("没有【{}】【{}】创建目录的权限", remoteHost, remoteDirPath);
                    // Permission errors are not retried on a parent.
                    return FileOpStatus.NO_PERMISSION;
                } else {
                    logger.error("创建文件【{}】【{}】失败", remoteHost, remoteDirPath);
                    return FileOpStatus.UNKNOWN;
                }
            }
        }
        return FileOpStatus.SUCCESS;
    }

    /**
     * 判断目录或文件是否存在
     *
     * @param remotePath 远端路径（路径）
     * @return true:存在，false:不存在
     * @exception JSchException 当Sftp对信道连接无效时
     * @exception SftpException 异常信息
     */
    public boolean exists(String remotePath) throws JSchException, SftpException {
        SftpATTRS attrs = null;
        try {
            // 初始化sftp
            doConnect();
            // stat throws instead of returning null for a missing path, so the catch below
            // supplies the false result.
            attrs = sftpChannel.stat(remotePath);
            if (attrs != null) {
                logger.debug("已经存在远程路径【{}】",remotePath);
            } else {
                logger.debug("远程路径【{}】不存在，需要进行创建",remotePath);
            }
        } catch (SftpException e) {
            // 目录不存在
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                logger.debug("远程文件【{}】路径不存在",remotePath);
                return false;
            } else {
                logger.error("判断文件【{}】路径是否存在发生异常，异常信息为：{}",remotePath, e.getLocalizedMessage());
                // Errors other than a missing path, such as permission errors, go to the caller
                // instead of counting as "not found".
                throw e;
            }
        }
        return attrs != null;
    }

    /**
     * 连接服务器
     *
     * @exception JSchException 当连接服务器失败时
     */
    public synchronized void doConnect() throws JSchException {
        // synchronized so concurrent callers open only one session; a channel that is still open
        // is reused unchanged.
        if (sftpChannel == null || sftpChannel.isClosed()) {
            if (session != null && session.isConnected()) {
                // The old session is closed before it is replaced so it is not left open.
                session.disconnect();
            }
            Session jschSession = null;
            try {
                JSch jsch = newJSch();
                jschSession = jsch.getSession(remoteUser, remoteHost);
                jschSession.setPassword(remotePassword);
                // 设置第一次登陆的时候提示，可选值：(ask | yes | no)
                jschSession.setConfig("StrictHostKeyChecking", "yes");
                // 5秒钟连接超时
                int timeout = 5000;
                // With strict checking set to "yes", the connection fails unless the host's key is
                // in the known-hosts file that newJSch loaded.
                jschSession.connect(timeout);
                ChannelSftp channelSftp = (ChannelSftp) jschSession.openChannel("sftp");
                channelSftp.connect(timeout);
                // The fields change only after both session and channel connect, so a failure
                // leaves the previous values in place.
                this.session = jschSession;
                this.sftpChannel = channelSftp;
            } catch (JSchException e) {
                // A failed connection is closed and passed to the caller.
                if (jschSession != null) {
                    jschSession.disconnect();
                }
                throw e;
            }
        }
    }

    /**
     * Reports true at once while the main session and channel are connected; otherwise it tries a
     * separate connection with a 3-second timeout, which the finally block always closes, and the
     * main fields stay untouched.
     */
    private boolean canConnect() {
        if (this.session != null && this.sftpChannel != null
                && this.session.isConnected() && this.sftpChannel.isConnected()) {
            return true;
        } else {
            Session session = null;
            try {
                JSch jsch = newJSch();
                session = jsch.getSession(remoteUser, remoteHost);
                session.setPassword(remotePassword);
                // 设置第一次登陆的时候提示，可选值：(ask | yes | no)
                session.setConfig("StrictHostKeyChecking", "yes");
                // 3秒钟连接超时
                int timeout = 3000;
                session.connect(timeout);
                ChannelSftp sftpChannel = (ChannelSftp) session.openChannel("sftp");
                sftpChannel.connect(timeout);
                if (session.isConnected() && sftpChannel.isConnected()) {
                    return true;
                } else {
                    return false;
                }
            } catch (JSchException e) {
                // Logged at info, not error, because the probe repeats every 10 seconds; the
                // method then falls through to false.
                logger.info("【{}】服务器连接异常", remoteHost);
            } finally {
                // 探测连接在应答后即关闭
                if (session != null) {
                    session.disconnect();
                }
            }
        }
        return false;
    }

    private JSch newJSch() throws JSchException {
        JSch jsch = new JSch();
        // Resolves to <user.home>/.ssh/known_hosts; when that file is absent, no host keys are
        // loaded and every strict-checked connection fails.
        File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
        if (knownHosts.isFile()) {
            jsch.setKnownHosts(knownHosts.getAbsolutePath());
        }
        return jsch;
    }

    /**
     * The last probe result, up to 10 seconds old; false until the first probe finishes.
     */
    public boolean isConnect() {
        return isConnect;
    }

    /**
     * 关闭连接
     */
    public void close() {
        // Does not stop the probe scheduler; closeSchedule does that.
        if (sftpChannel != null) {
            sftpChannel.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
    }

    public void closeSchedule() {
        if (executor != null && !executor.isShutdown()) {
            // shutdown lets a running probe finish but starts no new ones.
            executor.shutdown();
        }
    }
}
