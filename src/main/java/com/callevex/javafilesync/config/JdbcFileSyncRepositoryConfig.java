/*
 * Supplies database-backed observer and listener repositories when file.sync.store-type is jdbc.
 * Both are built from the DataSource, the configured server id and the AES key, and the listener
 * repository is also handed the observer repository.
 */
package com.callevex.javafilesync.config;

import com.callevex.javafilesync.bean.FileSyncProperties;
import com.callevex.javafilesync.service.FileAlterationListenerRepository;
import com.callevex.javafilesync.service.FileAlterationObserverRepository;
import com.callevex.javafilesync.service.impl.JdbcFileAlterationListenerRepository;
import com.callevex.javafilesync.service.impl.JdbcFileAlterationObserverRepository;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beans here exist only when store-type equals jdbc; with mem the memory configuration applies
 * instead, and with any other value neither does.
 */
@Configuration
@ConditionalOnProperty(prefix = "file.sync",name = "store-type",havingValue = "jdbc")
@EnableConfigurationProperties(FileSyncProperties.class)
public class JdbcFileSyncRepositoryConfig {
    /**
     * 存储底层使用 jdbc的观察者仓储
     * @param dataSource 数据源
     * @return 观察者仓储，在 schema.sql 执行之后创建
     */
    @Bean
    @DependsOnDatabaseInitialization
    FileAlterationObserverRepository observerRepository(DataSource dataSource, FileSyncProperties fileSyncProperties) {
        // @DependsOnDatabaseInitialization delays creating this bean until the database
        // initializers, such as schema.sql, have run.
        return new JdbcFileAlterationObserverRepository(dataSource, fileSyncProperties.getServerId(), fileSyncProperties.getAesKey());
    }

    /**
     * 存储底层使用 jdbc的监听器仓储
     * @param dataSource 数据源
     * @return 监听器仓储
     */
    @Bean
    FileAlterationListenerRepository fileAlterationListenerRepository(DataSource dataSource,
                                                                      FileAlterationObserverRepository observerRepository,
                                                                      FileSyncProperties fileSyncProperties) {
        JdbcFileAlterationListenerRepository listenerRepository = new JdbcFileAlterationListenerRepository(dataSource, fileSyncProperties.getServerId(),fileSyncProperties.getAesKey());
        // Because the observer repository is a parameter here, Spring creates it first, so the
        // listener repository also comes after database initialization.
        listenerRepository.setObserverRepository(observerRepository);
        return listenerRepository;
    }
}
