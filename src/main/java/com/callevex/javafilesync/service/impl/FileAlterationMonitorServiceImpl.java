/*
 * Keeps directory observers and sync listeners on one FileAlterationMonitor, which the constructor
 * starts with in-memory repositories. A caller first creates an observer for a local directory and
 * gets its ID, then attaches listeners under that ID. Each listener copies changes from the
 * observed directory to a target directory: a local listener when the host is a local address, an
 * SFTP listener otherwise. The repositories find observers and listeners by ID, while the monitor
 * polls only the observers handed to it.
 */
package com.callevex.javafilesync.service.impl;

import com.jcraft.jsch.JSchException;
import com.callevex.javafilesync.bean.AlterationListenerStatus;
import com.callevex.javafilesync.exception.ListenerExistException;
import com.callevex.javafilesync.listener.LocalFileAlterationListener;
import com.callevex.javafilesync.listener.SftpAlterationListener;
import com.callevex.javafilesync.service.FileAlterationListenerRepository;
import com.callevex.javafilesync.service.FileAlterationMonitorService;
import com.callevex.javafilesync.service.FileAlterationObserverRepository;
import com.callevex.javafilesync.util.LocalIPAddressUtil;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileAlterationMonitorServiceImpl implements FileAlterationMonitorService {
    private final Logger logger = LoggerFactory.getLogger(FileAlterationMonitorServiceImpl.class);
    private final FileAlterationMonitor monitor;
    /**
     * Replaceable through setFileAlterationObserverRepository; observers registered before a swap
     * stay on the monitor but are no longer found by ID.
     */
    private FileAlterationObserverRepository observerRepository ;
    private FileAlterationListenerRepository listenerRepository;

    public FileAlterationMonitorServiceImpl() {

        this.observerRepository = new MemoryFileAlterationObserverRepository();
        this.listenerRepository = new MemoryFileAlterationListenerRepository();
        // Polling starts at once with the monitor's default interval, so observers added later are
        // picked up without another start call; a start failure is rethrown unchecked.
        this.monitor = new FileAlterationMonitor();
        try {
            monitor.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createFileAlterationObserver(String targetPath) {
        // An observer is reused when its directory's absolute path equals targetPath as a string:
        // it is handed to the monitor again and its stored ID is returned, with nothing new
        // stored. A relative path such as "data/in" never matches "/srv/data/in", so it creates a
        // new observer.
        Map<String, FileAlterationObserver> allObserver = observerRepository.getAllObserver();
        for (Map.Entry<String, FileAlterationObserver> observerEntry : allObserver.entrySet()) {
            FileAlterationObserver value = observerEntry.getValue();
            if (value.getDirectory().getAbsolutePath().equals(targetPath)) {
                logger.info("监控服务【{}】创建成功",targetPath);

                monitor.addObserver(value);
                return observerEntry.getKey();
            }
        }
        FileAlterationObserver observer = new FileAlterationObserver(targetPath);
        // The observer is registered with the monitor before the repository assigns its ID.
        monitor.addObserver(observer);
        String observerId = observerRepository.addObserver(observer);
        logger.info("监控服务【{}】创建成功",targetPath);
        return observerId;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeFileAlterationObserver(String observerId) {
        try {
            // An unknown ID returns false without touching the monitor. Any exception from the
            // steps below is logged and rethrown unchecked, possibly after some listeners were
            // already removed.
            FileAlterationObserver observer = observerRepository.getObserver(observerId);
            if (observer == null) {
                logger.warn("监控服务【{}】不存在", observerId);
                return false;
            }
            // Polling stops, the stored listeners are removed as removeAlterationListener removes
            // one, then the record is removed.
            monitor.removeObserver(observer);
            for (String listenerId : listenerRepository.getAllListener(observerId).keySet()) {
                removeAlterationListener(observerId, listenerId);
            }
            observerRepository.removeObserver(observerId);
            return true;
        } catch (Exception e) {
            logger.info("监控服务【{}】移除失败",observerId);
            throw new RuntimeException(e);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public AlterationListenerStatus addAlterationListener( String observerId, String targetPath, String host,
            String user, String password) {
        FileAlterationObserver observer = observerRepository.getObserver(observerId);
        if (observer == null) {
            logger.error("监控服务【 {} 】不存在", observerId);
            return AlterationListenerStatus.OBSERVER_NOT_EXIST;
        }
        String sourcePath = observer.getDirectory().getAbsolutePath();
        // Looking up by the full argument set makes a repeated call with identical arguments
        // attach nothing new, and it still reports SUCCESS.
        FileAlterationListener fileAlterationListener = listenerRepository.get(observerId, targetPath, host, user, password);
        if (fileAlterationListener == null) {
            // A local host gets a listener that copies between two local paths. Any other host
            // gets an SFTP listener, and a JSchException from building it is mapped to a status.
            if (LocalIPAddressUtil.isLocalIPAddress(host)) {
                fileAlterationListener = new LocalFileAlterationListener(sourcePath,targetPath);
            }else {
                try {
                    fileAlterationListener = new SftpAlterationListener(sourcePath,targetPath,host,user,password);
                } catch (JSchException e) {
                    return getAlterationListenerStatusFromException(e);
                }
            }

            try{
                // Storing comes before attaching, so a listener the repository rejects never
                // reaches the observer. For example, ListenerExistException maps to
                // LISTENER_EXIST.
                listenerRepository.addListener(observerId,fileAlterationListener);
            }catch (Exception e){
                return getAlterationListenerStatusFromException(e);
            }
            observer.addListener(fileAlterationListener);
        }
        logger.info("监控服务【{}】监听成功", targetPath);
        return AlterationListenerStatus.SUCCESS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeAlterationListener( String observerId, String listenerId) {
        // Returns true only when both the observer and the listener are found; the listener is
        // looked up by its own ID alone.
        FileAlterationObserver observer = observerRepository.getObserver(observerId);
        if (observer == null) {
            logger.warn("远程监控目录【{}】不存在", observerId);
        }else {
            FileAlterationListener fileAlterationListener = listenerRepository.getListener( listenerId);
            if (fileAlterationListener != null) {
                // An SFTP listener is destroyed before it is detached and deleted from the
                // repository.
                if (fileAlterationListener instanceof SftpAlterationListener) {
                    SftpAlterationListener listener = (SftpAlterationListener) fileAlterationListener;
                    listener.destroy();
                }
                observer.removeListener(fileAlterationListener);
                listenerRepository.removeListener( listenerId);
                logger.info("远程监控目录【{}】移除成功", listenerId);
                return true;
            }else{
                logger.warn("文件监听服务【{}】不存在",listenerId);
            }

        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        try {
            // Stopping ends polling for every observer but leaves the repositories and the
            // listeners as they are.
            monitor.stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks the JSchException's message text and cause in order, and the first match wins. For
     * example, a cause of UnknownHostException yields HOST_UNREACHABLE, and a message containing
     * "java.net.SocketTimeoutException" yields CONNECTION_TIMEOUT.
     */
    private AlterationListenerStatus getAlterationListenerStatusFromException(Exception e){
        if (e instanceof JSchException) {
            JSchException jse = (JSchException) e;
            if (jse.getMessage().contains("Auth fail")) {
                return AlterationListenerStatus.AUTHENTICATION_FAILED;
            }else if (jse.getCause() instanceof ConnectException || jse.getCause() instanceof UnknownHostException) {
                // 使用getCause()获取底层异常
                return AlterationListenerStatus.HOST_UNREACHABLE;
            }else if (jse.getMessage().contains("java.net.SocketTimeoutException")) {
                return AlterationListenerStatus.CONNECTION_TIMEOUT;
            }else if (jse.getMessage().contains("Auth fail") ||
                    jse.getMessage().contains("UnknownHostKey") ||
                    jse.getMessage().contains("algorithm negotiation fail") ||
                    jse.getMessage().contains("no matching cipher found")) {
                return AlterationListenerStatus.SSH_CONFIG_ERROR;
            }
        }else if(e instanceof ListenerExistException){
            logger.warn(e.getLocalizedMessage());
            return AlterationListenerStatus.LISTENER_EXIST;
        }

        // Any other exception, and any JSchException that matches no branch, is printed and
        // reported as UNKNOWN_ERROR.
        e.printStackTrace();
        return AlterationListenerStatus.UNKNOWN_ERROR;
    }

    public void setFileAlterationObserverRepository(FileAlterationObserverRepository repository) {
        this.observerRepository = repository;
    }

    public FileAlterationListenerRepository getListenerRepository() {
        return listenerRepository;
    }

    public void setListenerRepository(FileAlterationListenerRepository listenerRepository) {
        this.listenerRepository = listenerRepository;
    }

    public FileAlterationMonitor getMonitor() {
        return monitor;
    }
}
