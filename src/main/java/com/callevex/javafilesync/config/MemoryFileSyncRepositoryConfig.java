/*
 * Supplies in-memory observer and listener repositories when file.sync.store-type is mem, each
 * built from the bound FileSyncProperties. The observer repository receives only the AES key,
 * while the listener repository also receives the server id.
 */
package com.callevex.javafilesync.config;

import com.callevex.javafilesync.bean.FileSyncProperties;
import com.callevex.javafilesync.service.FileAlterationListenerRepository;
import com.callevex.javafilesync.service.FileAlterationObserverRepository;
import com.callevex.javafilesync.service.impl.MemoryFileAlterationListenerRepository;
import com.callevex.javafilesync.service.impl.MemoryFileAlterationObserverRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * If store-type is absent or is neither mem nor jdbc, no repository beans come from these
 * configurations.
 */
@Configuration
@EnableConfigurationProperties(FileSyncProperties.class)
@ConditionalOnProperty(prefix = "file.sync",name = "store-type",havingValue = "mem")
public class MemoryFileSyncRepositoryConfig {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Bean
    @ConditionalOnMissingBean
    FileAlterationObserverRepository observerRepository(FileSyncProperties fileSyncProperties) {
        logger.info("基于内存的FileAlterationObserverRepository 存储");
        return new MemoryFileAlterationObserverRepository(fileSyncProperties.getAesKey());
    }

    @Bean
    @ConditionalOnMissingBean
    FileAlterationListenerRepository fileAlterationListenerRepository(FileSyncProperties fileSyncProperties) {
        logger.info("基于内存的FileAlterationListenerRepository存储");
        return new MemoryFileAlterationListenerRepository(fileSyncProperties.getServerId(), fileSyncProperties.getAesKey());
    }
}
