/*
 * Builds the directory monitor service at startup from the two repository beans and wires every
 * stored observer and listener into it. For each observer id it fetches that id's listeners and
 * adds them to the observer, then registers the observer with the service's monitor. The
 * @DependsOn names must match the repository bean names declared by the jdbc or mem configuration.
 * Finally it logs the absolute paths of the monitored directories, or a note that none are
 * monitored yet.
 */
package com.callevex.javafilesync.config;

import com.callevex.javafilesync.service.FileAlterationListenerRepository;
import com.callevex.javafilesync.service.FileAlterationMonitorService;
import com.callevex.javafilesync.service.FileAlterationObserverRepository;
import com.callevex.javafilesync.service.impl.FileAlterationMonitorServiceImpl;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.util.StringUtils;

@Configuration
@DependsOn({"observerRepository", "fileAlterationListenerRepository"})
public class JavaFileSyncConfig {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Bean
    FileAlterationMonitorService fileAlterationMonitorService(FileAlterationObserverRepository observerRepository, FileAlterationListenerRepository fileAlterationListenerRepository) {
        FileAlterationMonitorServiceImpl fileAlterationMonitorService=new FileAlterationMonitorServiceImpl();
        fileAlterationMonitorService.setFileAlterationObserverRepository(observerRepository);
        fileAlterationMonitorService.setListenerRepository(fileAlterationListenerRepository);
        Map<String, FileAlterationObserver> allObserver = observerRepository.getAllObserver();
        for (Map.Entry<String, FileAlterationObserver> observerEntry : allObserver.entrySet()) {
            // Listeners are looked up by the observer's map key, so both repositories have to use
            // the same id for an observer and its listeners.
            Map<String, FileAlterationListener> allListener = fileAlterationListenerRepository.getAllListener(observerEntry.getKey());
            for (Map.Entry<String, FileAlterationListener> listenerEntry : allListener.entrySet()) {
                observerEntry.getValue().addListener(listenerEntry.getValue());
            }
        }
        for (Map.Entry<String, FileAlterationObserver> observerEntry : allObserver.entrySet()) {
            fileAlterationMonitorService.getMonitor().addObserver(observerEntry.getValue());
        }
        // Joins the directory paths with commas; an empty observer map gives an empty string,
        // which selects the second log message.
        String collect = allObserver.values().stream().map(s -> s.getDirectory().getAbsolutePath()).collect(Collectors.joining(","));
        if (StringUtils.hasText(collect)) {
            logger.info("本机监控服务已经开启，监控以下目录【{}】。", collect);
        }else{
            logger.info("本机监控服务已经开启，暂时没有被监控的目录。");
        }
        return fileAlterationMonitorService;
    }
}
