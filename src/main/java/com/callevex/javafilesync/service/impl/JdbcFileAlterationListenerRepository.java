/*
 * Persists SFTP listeners as rows of sync_alteration_listener and caches their live instances in
 * listenerMap. A listener's ID is the MD5 of this server's ID, the observer ID, the target
 * directory, the host, and the AES-encrypted user name and password, so addListener, get and put
 * derive the same ID from the same inputs. A lookup tries the cache first. On a miss it rebuilds
 * the listener from a decrypted row, takes the source directory from the row's observer in
 * observerRepository, and caches the result. Listeners of other types are neither stored nor
 * cached.
 */
package com.callevex.javafilesync.service.impl;

import com.jcraft.jsch.JSchException;
import com.callevex.javafilesync.entity.AESKey;
import com.callevex.javafilesync.entity.FileAlterationListenerEntity;
import com.callevex.javafilesync.exception.ListenerExistException;
import com.callevex.javafilesync.listener.SftpAlterationListener;
import com.callevex.javafilesync.service.FileAlterationListenerRepository;
import com.callevex.javafilesync.service.FileAlterationObserverRepository;
import com.callevex.javafilesync.util.AESUtil;
import com.callevex.javafilesync.util.MD5Util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

public class JdbcFileAlterationListenerRepository implements FileAlterationListenerRepository {

    public static final String INSERT_SQL = "INSERT INTO sync_alteration_listener (id, server_id, dest_dir, remote_host, user_name, password, observer_id) VALUES(?, ?, ?, ?, ?, ?, ?)";
    /**
     * Rows are found by ID alone; the server ID is already part of the ID through the hash.
     */
    public static final String SELECT_SQL = "SELECT * FROM sync_alteration_listener WHERE id = ? ";

    public static final String SELECT_ALL_SQL = "SELECT * FROM sync_alteration_listener WHERE observer_id = ? and server_id = ?";

    public static final String DELETE_SQL = "DELETE FROM sync_alteration_listener WHERE id = ?";
    /**
     * Live instances keyed by listener ID. Lookups fill it from the database, and removeListener
     * clears entries.
     */
    private final Map<String, FileAlterationListener> listenerMap = new ConcurrentHashMap<>();
    /**
     * Starts as a new in-memory repository that knows no observers. Rebuilding a row needs the
     * row's observer ID to resolve here, which setObserverRepository can arrange.
     */
    private FileAlterationObserverRepository observerRepository = new MemoryFileAlterationObserverRepository();
    private final JdbcTemplate jdbcTemplate;
    private final AESKey aesKey;
    /**
     * Scopes rows to this server: it is part of every ID and of the selectAll filter.
     */
    private final String serverId;

    public JdbcFileAlterationListenerRepository(DataSource dataSource,String serverId,AESKey aesKey) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.serverId = serverId;
        this.aesKey = aesKey;
    }

    @Override
    public void addListener(String observerId, FileAlterationListener listener) {
        if (listener instanceof SftpAlterationListener){
            SftpAlterationListener sftpAlterationListener = (SftpAlterationListener)listener;

            String remoteHost = sftpAlterationListener.getRemoteHost();
            String userName = sftpAlterationListener.getRemoteUser();
            String password = sftpAlterationListener.getRemotePassword();
            String destDir = sftpAlterationListener.getDestDir();
            try {
                // Only the user name and password are encrypted; the host and target directory
                // stay plain in both the key and the row.
                userName = AESUtil.encrypt(userName, aesKey.getKey(), aesKey.getIv());
                password = AESUtil.encrypt(password, aesKey.getKey(), aesKey.getIv());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // 与 put 中写入数据库的 id 使用相同的拼接顺序
            String generateStr = serverId + ":" + observerId + ":" + destDir + ":" + remoteHost + ":" + userName + ":" + password;
            // Example: server "s1", observer "X", directory "/dst", host "h", encrypted user "U"
            // and password "P" give md5("s1:X:/dst:h:U:P").
            String key = MD5Util.md5(generateStr);
            // The check covers both the cache and the database, so a row left from an earlier run
            // also raises ListenerExistException. A row found this way is first rebuilt and cached
            // by getListener.
            FileAlterationListener fileAlterationListener = getListener(key);
            if (fileAlterationListener != null) {
                throw new ListenerExistException("监听器【 " + key + "】已经存在");
            }
            listenerMap.put(key,sftpAlterationListener);
            // put computes the same ID again from the already-encrypted values.
            put(observerId, remoteHost, destDir, userName, password);
        }
    }

    @Override
    public FileAlterationListener getListener( String listenerId) {
        FileAlterationListener fileAlterationListener = listenerMap.get(listenerId);
        if (fileAlterationListener != null) {
            return fileAlterationListener;
        }
        // On a cache miss, selectListener returns null when no row has this ID.
        return selectListener(listenerId);
    }


    @Override
    public FileAlterationListener get(String observerId,String targetPath, String host, String user, String password) {
        // The key is built as addListener builds it, from the encrypted user name and password.
        try {
            user = AESUtil.encrypt(user, aesKey.getKey(), aesKey.getIv());
            password = AESUtil.encrypt(password, aesKey.getKey(), aesKey.getIv());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        String key = MD5Util.md5(serverId + ":" +  observerId +  ":" + targetPath + ":" + host + ":" + user + ":" + password);
        return getListener(key);
    }

    /**
     * Expects already-encrypted credentials and stores them as the user_name and password columns.
     * Any insert failure, a duplicate ID included, is rethrown as RuntimeException.
     */
    public void put(String observerId,String remoteHost, String destDir, String userName, String password){
        try {

            String key = MD5Util.md5(serverId + ":"+ observerId + ":" + destDir + ":" + remoteHost + ":" + userName + ":" + password);
            jdbcTemplate.update(INSERT_SQL, key, serverId, destDir, remoteHost, userName, password,observerId);

        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }


    /**
     * The observer must exist in observerRepository. Each row for this observer and server becomes
     * an SFTP listener cached under its stored id, unless one is cached there already. One decrypt
     * or connection failure aborts the load, and rows handled before it stay cached.
     * @return this observer's listeners keyed by listener ID
     */
    private Map<String, FileAlterationListener> selectAll(String observerId) {
        FileAlterationObserver observer = observerRepository.getObserver(observerId);
        File directory = observer.getDirectory();
        String sourcePath = directory.getAbsolutePath();
        List<FileAlterationListenerEntity> query = jdbcTemplate.query(SELECT_ALL_SQL, new Object[]{observerId,serverId},(rs, rowNum) -> new FileAlterationListenerEntity(
                rs.getString("id"),
                rs.getString("server_id"),
                rs.getString("dest_dir"),
                rs.getString("remote_host"),
                rs.getString("user_name"),
                rs.getString("password"),
                rs.getString("observer_id")
        ));

        // Each call builds a fresh map, so callers can remove listeners while iterating over its
        // keys.
        Map<String, FileAlterationListener> listeners = new HashMap<>();
        for (FileAlterationListenerEntity entity : query) {
            // Reusing the cached instance means the listener attached to an observer is the same
            // one that is later destroyed and removed.
            FileAlterationListener cached = listenerMap.get(entity.getId());
            if (cached != null) {
                listeners.put(entity.getId(), cached);
                continue;
            }
            String username;
            String password;
            try {
                username = AESUtil.decrypt(entity.getUserName(), aesKey.getKey(), aesKey.getIv());
                password = AESUtil.decrypt(entity.getPassword(), aesKey.getKey(), aesKey.getIv());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            SftpAlterationListener listener;
            try {
                listener = new SftpAlterationListener(sourcePath,entity.getDestDir(),entity.getRemoteHost(),username,password);
            } catch (JSchException e) {
                throw new RuntimeException(e);
            }
            listenerMap.put(entity.getId(),listener);
            listeners.put(entity.getId(),listener);
        }
        return listeners;
    }


    /**
     * Deletes by ID only; an ID with no row changes nothing.
     */
    private void delete(String id){
        jdbcTemplate.update(DELETE_SQL, id);
    }

    @Override
    public void removeListener( String listenerId) {
        // Drops the cache entry and the row but does not stop the listener; the service destroys
        // SFTP listeners before calling this.
        listenerMap.remove(listenerId);
        delete(listenerId);
    }

    @Override
    public Map<String, FileAlterationListener> getAllListener(String observerId) {
        return selectAll(observerId); // 这里会更新 listenerMap 中的监听器
    }
    /**
     * Loads the row for this ID, using only the first row if several match, and decrypts its
     * credentials. It builds an SFTP listener whose source is the directory of the row's observer
     * and caches it under the requested ID. Decryption, lookup and construction failures are
     * rethrown unchecked.
     */
    public FileAlterationListener selectListener(String listenerId) {
        List<FileAlterationListenerEntity> query = jdbcTemplate.query(SELECT_SQL, new Object[]{listenerId}, (rs, rowNum) -> new FileAlterationListenerEntity(
                rs.getString("id"),
                rs.getString("server_id"),
                rs.getString("dest_dir"),
                rs.getString("remote_host"),
                rs.getString("user_name"),
                rs.getString("password"),
                rs.getString("observer_id")
        ));
        if (!CollectionUtils.isEmpty(query)) {
            try {
                FileAlterationListenerEntity entity = query.get(0);
                String userName = AESUtil.decrypt(entity.getUserName(), aesKey.getKey(), aesKey.getIv());
                String password = AESUtil.decrypt(entity.getPassword(), aesKey.getKey(), aesKey.getIv());
                FileAlterationObserver observer = observerRepository.getObserver(entity.getObserverId());
                String sourceDir = observer.getDirectory().getAbsolutePath();
                SftpAlterationListener listener = new SftpAlterationListener(sourceDir, entity.getDestDir(), entity.getRemoteHost(), userName, password);
                listenerMap.put(listenerId, listener);
                return listener;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    public FileAlterationObserverRepository getObserverRepository() {
        return observerRepository;
    }

    /**
     * Replaces the repository that resolves observer IDs when rows are rebuilt.
     */
    public void setObserverRepository(FileAlterationObserverRepository observerRepository) {
        this.observerRepository = observerRepository;
    }
}
