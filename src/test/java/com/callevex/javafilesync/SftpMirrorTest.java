/*
 * Runs one in-memory context against the SFTP test server. One watched folder gets an SFTP
 * listener to /target and a local listener to tmp/local, and a second folder gets an SFTP listener
 * of its own. The test checks that copies and deletes reach the server, that a failing remote
 * delete leaves the monitor running, and that a duplicate add is not attached twice. It also
 * checks that removing a listener or an observer stops its copies and closes its sessions.
 */
package com.callevex.javafilesync;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callevex.javafilesync.bean.AlterationListenerStatus;
import com.callevex.javafilesync.service.FileAlterationListenerRepository;
import com.callevex.javafilesync.service.FileAlterationMonitorService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * store-type=mem: a watched folder is mirrored over SFTP to a remote host.
 */
class SftpMirrorTest {

    @Test
    void mirrorsWatchedFolderOverSftp(@TempDir Path tmp) throws Exception {
        Path source = Files.createDirectories(tmp.resolve("source"));
        Path other = Files.createDirectories(tmp.resolve("other"));
        // The server's file root is tmp/server, so the remote path /target is this folder.
        Path remote = tmp.resolve("server").resolve("target");
        Path local = tmp.resolve("local");
        // Resources close in reverse order, so the context closes before the server stops.
        try (SftpTestServer server = new SftpTestServer(tmp.resolve("server"), tmp.resolve("home"));
             ConfigurableApplicationContext context = TestHostApplication.start("mem")) {
            FileAlterationMonitorService service = context.getBean(FileAlterationMonitorService.class);
            String observerId = service.createFileAlterationObserver(source.toString());
            assertEquals(AlterationListenerStatus.SUCCESS, service.addAlterationListener(observerId, "/target",
                    SftpTestServer.HOST, SftpTestServer.USER, SftpTestServer.PASSWORD));
            // The local listener's copies show that a monitor cycle has run.
            service.addAlterationListener(observerId, local.toString(), "127.0.0.1", "", "");
            String otherId = service.createFileAlterationObserver(other.toString());
            assertEquals(AlterationListenerStatus.SUCCESS, service.addAlterationListener(otherId, "/other-target",
                    SftpTestServer.HOST, SftpTestServer.USER, SftpTestServer.PASSWORD));

            Files.writeString(source.resolve("a.txt"), "one");
            Files.writeString(Files.createDirectories(source.resolve("sub")).resolve("b.txt"), "two");
            await().atMost(Duration.ofSeconds(90))
                    .until(() -> Files.exists(remote.resolve("a.txt")) && Files.exists(remote.resolve("sub/b.txt")));
            // Removing a remote folder that holds a file of its own fails; the monitor goes on.
            Files.writeString(remote.resolve("sub/extra.txt"), "remote");
            Files.delete(source.resolve("a.txt"));
            Files.delete(source.resolve("sub/b.txt"));
            Files.delete(source.resolve("sub"));
            // The local sub being gone shows that the cycle with the deletes has run, even though
            // the remote sub, which holds extra.txt, stays.
            await().atMost(Duration.ofSeconds(40))
                    .until(() -> !Files.exists(remote.resolve("a.txt")) && !Files.exists(local.resolve("sub")));

            // Adding the same listener again builds and attaches no second one.
            assertEquals(AlterationListenerStatus.SUCCESS, service.addAlterationListener(observerId, "/target",
                    SftpTestServer.HOST, SftpTestServer.USER, SftpTestServer.PASSWORD));
            FileAlterationListenerRepository repository = context.getBean(FileAlterationListenerRepository.class);
            // getAllListener maps listener ids to listeners. This observer's map holds one entry,
            // and the checks below show it is the SFTP one, since removing it stops remote copies
            // while local ones go on.
            Map<String, FileAlterationListener> listeners = repository.getAllListener(observerId);
            assertEquals(1, listeners.size());

            // The key read from the repository is the id that removeAlterationListener takes; true
            // means it was found.
            assertTrue(service.removeAlterationListener(observerId, listeners.keySet().iterator().next()));
            assertFalse(service.removeAlterationListener(observerId, "unknown"));
            assertTrue(service.removeFileAlterationObserver(otherId));
            // Removing an observer also drops its listeners from the repository.
            assertTrue(repository.getAllListener(otherId).isEmpty());
            Files.writeString(source.resolve("c.txt"), "three");
            await().atMost(Duration.ofSeconds(40)).until(() -> Files.exists(local.resolve("c.txt")));
            // This is checked after local/c.txt appeared, so that cycle has run and the removed
            // SFTP listener copied nothing.
            assertFalse(Files.exists(remote.resolve("c.txt")));
            // The removed listener leaves no connection open, its probes' included.
            await().atMost(Duration.ofSeconds(10)).until(() -> server.activeSessions() == 0);
        }
    }
}
