package com.callevex.javafilesync;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callevex.javafilesync.bean.AlterationListenerStatus;
import com.callevex.javafilesync.service.FileAlterationMonitorService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * store-type=mem: a watched folder is mirrored to a folder on this machine.
 */
class LocalMirrorTest {

    @Test
    void mirrorsWatchedFolderToLocalTarget(@TempDir Path tmp) throws Exception {
        Path source = Files.createDirectories(tmp.resolve("source"));
        Path target = tmp.resolve("target");
        Path other = Files.createDirectories(tmp.resolve("other"));
        Path otherTarget = tmp.resolve("other-target");
        try (ConfigurableApplicationContext context = TestHostApplication.start("mem")) {
            FileAlterationMonitorService service = context.getBean(FileAlterationMonitorService.class);
            // The returned id is what listeners are attached to and what removal takes.
            String observerId = service.createFileAlterationObserver(source.toString());
            assertEquals(AlterationListenerStatus.SUCCESS,
                    service.addAlterationListener(observerId, target.toString(), "127.0.0.1", "", ""));

            Files.writeString(source.resolve("a.txt"), "one");
            Files.writeString(Files.createDirectories(source.resolve("sub")).resolve("b.txt"), "two");
            await().atMost(Duration.ofSeconds(40))
                    .until(() -> Files.exists(target.resolve("a.txt")) && Files.exists(target.resolve("sub/b.txt")));

            Files.writeString(source.resolve("a.txt"), "changed");
            Files.delete(source.resolve("sub/b.txt"));
            // ignoreExceptions counts a failed read of target/a.txt, such as one during a copy, as
            // not done yet instead of failing the test.
            await().atMost(Duration.ofSeconds(40)).ignoreExceptions()
                    .until(() -> Files.readString(target.resolve("a.txt")).equals("changed")
                            && !Files.exists(target.resolve("sub/b.txt")));

            // Creating an observer for a folder already watched returns its existing id instead of
            // a second observer.
            assertEquals(observerId, service.createFileAlterationObserver(source.toString()));
            assertEquals(AlterationListenerStatus.OBSERVER_NOT_EXIST,
                    service.addAlterationListener("unknown", target.toString(), "127.0.0.1", "", ""));

            // The second folder's copy shows that a monitor cycle has run since the removal.
            String otherId = service.createFileAlterationObserver(other.toString());
            service.addAlterationListener(otherId, otherTarget.toString(), "127.0.0.1", "", "");
            // Removing returns true for a known id and false for an unknown one.
            assertTrue(service.removeFileAlterationObserver(observerId));
            assertFalse(service.removeFileAlterationObserver("unknown"));
            Files.writeString(source.resolve("c.txt"), "three");
            Files.writeString(other.resolve("c.txt"), "three");
            await().atMost(Duration.ofSeconds(40)).until(() -> Files.exists(otherTarget.resolve("c.txt")));
            assertFalse(Files.exists(target.resolve("c.txt")));

            // close stops the monitor, so stopping it again fails.
            service.close();
            assertThrows(RuntimeException.class, service::close);
        }
    }
}
