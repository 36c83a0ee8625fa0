/*
 * Persists directory observers for one server in sync_file_alteration_observer and caches them in
 * observers. An observer's ID is the AES encryption of its directory's absolute path. A row is
 * turned back into an observer by decrypting that ID into the path, so no path column is read.
 * Only rows with status "0" for this server ID are loaded.
 */
package com.callevex.javafilesync.service.impl;

import com.callevex.javafilesync.entity.AESKey;
import com.callevex.javafilesync.entity.FileAlterationObserverEntity;
import com.callevex.javafilesync.service.FileAlterationObserverRepository;
import com.callevex.javafilesync.util.AESUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.io.monitor.FileAlterationObserver;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

public class JdbcFileAlterationObserverRepository implements FileAlterationObserverRepository {

    /**
     * Cache keyed by observer ID; getAllObserver returns this map itself once it holds any entry.
     */
    private Map<String, FileAlterationObserver> observers = new ConcurrentHashMap<>();
    public static final String INSERT_SQL = "INSERT INTO sync_file_alteration_observer (id, observer_id, server_id, status) VALUES(?, ?, ?, ?)";
    public static final String SELECT_SQL = "SELECT * FROM sync_file_alteration_observer WHERE observer_id = ? and server_id = ? and status = ?";
    public static final String SELECT_ALL_SQL = "SELECT * FROM sync_file_alteration_observer WHERE server_id = ? and status = ?";
    public static final String UPDATE_SQL = "UPDATE sync_file_alteration_observer SET status = ? WHERE observer_id = ? and server_id = ?";
    public static final String DELETE_SQL = "DELETE FROM sync_file_alteration_observer WHERE observer_id = ? and server_id = ?";

    public static final String DELETE_LISTENER_SQL = "DELETE FROM sync_alteration_listener WHERE observer_id = ? ";
    private final JdbcTemplate jdbcTemplate;
    private final AESKey aesKey;
    private final String serverId;

    public JdbcFileAlterationObserverRepository(DataSource dataSource,String serverId,AESKey aesKey) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.serverId = serverId;
        this.aesKey = aesKey;
    }


    @Override
    public String addObserver(FileAlterationObserver observer) {
        File directory = observer.getDirectory();
        String absolutePath = directory.getAbsolutePath();
        String id;
        try {
            // The returned ID and the observer_id column written by add both come from encrypting
            // this path. They match as long as encryption gives the same output for the same
            // input.
            id = AESUtil.encrypt(absolutePath, aesKey.getKey(), aesKey.getIv());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        observers.put(id,observer);
        add(observer);
        return id;
    }

    @Override
    public Map<String, FileAlterationObserver> getAllObserver() {

        Map<String, FileAlterationObserver> collect = new HashMap<>();
        // Once any observer is cached, whether added here or loaded earlier, the database is not
        // read again here, and the live cache map is returned instead of a copy.
        if (!observers.isEmpty()){
            return observers;
        }
        try {
            List<FileAlterationObserverEntity> entityList = selectAll();

            for (FileAlterationObserverEntity observerEntity : entityList) {
                String observerId = observerEntity.getObserverId();
                // Each row's ID is decrypted into the directory path. One failure aborts the load,
                // leaving earlier rows cached, and is rethrown unchecked.
                String decrypt = AESUtil.decrypt(observerId, aesKey.getKey(), aesKey.getIv());
                FileAlterationObserver observer = new FileAlterationObserver(decrypt);
                collect.put(observerId,observer);
                observers.put(observerId,observer);
            }
            return collect;
        }catch (Exception e){
            throw new RuntimeException(e);
        }


    }

    @Override
    public FileAlterationObserver getObserver(String observerId) {
        // An ID absent from both cache and database returns null.
        FileAlterationObserver observer = observers.get(observerId);
        if (observer == null){
            // The database lookup needs this ID, this server and status "0"; the observer is then
            // built from the decrypted ID, not from the row's columns.
            FileAlterationObserverEntity select = select(observerId);
            if (select == null){
                return null;
            }
            try {
                String decrypt = AESUtil.decrypt(observerId, aesKey.getKey(), aesKey.getIv());
                observer = new FileAlterationObserver(decrypt);
                observers.put(observerId,observer);
            }catch (Exception e){
                throw new RuntimeException(e);
            }

        }
        return observer;
    }

    @Override
    public void removeObserver(String observerId) {
        // The cache entry goes first; if the database delete then fails, the observer is gone from
        // the cache but its row remains.
        observers.remove(observerId);
        removeJdbcObserver(observerId);
    }

    /**
     * 此方法由 {@link #removeObserver(String)} 调用，
     * 在数据库中删除该 observer 及其 listener 的记录。
     * @param observerId observer ID
     */
    private void removeJdbcObserver(String observerId){

        try {
            jdbcTemplate.update(DELETE_SQL, observerId,serverId);
            // The listener delete filters on observer_id only, so listener rows of every server
            // with that observer ID are removed.
            jdbcTemplate.update(DELETE_LISTENER_SQL, observerId);
        }catch (DataAccessException e){ //数据库异常
            throw new RuntimeException("删除监控目录【" + observerId + "】失败",e);
        }

    }

    /**
     * Loads this server's rows with status "0", the value that add writes.
     */
    private List<FileAlterationObserverEntity> selectAll(){
        return jdbcTemplate.query(SELECT_ALL_SQL, new Object[]{serverId,"0"}, (rs, rowNum) -> new FileAlterationObserverEntity(
                rs.getString("id"),
                rs.getString("observer_id"),
                rs.getString("server_id"),
                rs.getString("status")
        ));
    }

    private FileAlterationObserverEntity select(String observerId) {
        List<FileAlterationObserverEntity> query = jdbcTemplate.query(SELECT_SQL, new Object[]{observerId, serverId,"0"}, (rs, rowNum) -> new FileAlterationObserverEntity(
                rs.getString("id"),
                rs.getString("observer_id"),
                rs.getString("server_id"),
                rs.getString("status")));

        // No match gives null; if several rows match, the first is used.
        if (CollectionUtils.isEmpty(query)) {
            return null;
        }
        return query.get(0);
    }

    private void add(FileAlterationObserver observer){
        // The row key is a random UUID with hyphens stripped (32 hex characters), independent of
        // the observer ID.
        String id = UUID.randomUUID().toString().replace("-", "");

        File directory = observer.getDirectory();
        String absolutePath = directory.getAbsolutePath();

        try {
            String observerId = AESUtil.encrypt(absolutePath, aesKey.getKey(), aesKey.getIv());
            String status = "0";
            jdbcTemplate.update(INSERT_SQL, id, observerId, serverId, status);
        }catch (Exception e){
            throw new RuntimeException(e);
        }

    }


}
