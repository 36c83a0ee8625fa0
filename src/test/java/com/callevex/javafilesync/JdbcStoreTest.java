/*
 * Starts the application twice against one H2 file database while one SFTP test server stays up.
 * The first run creates two observers with a listener each and checks what was stored. The second
 * run only writes files and waits for them on the server, which can happen only if both observers
 * and their listeners were read back from the database at start. The database file under the temp
 * folder is what carries state from one context to the next.
 */
package com.callevex.javafilesync;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.callevex.javafilesync.bean.AlterationListenerStatus;
import com.callevex.javafilesync.service.FileAlterationMonitorService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * store-type=jdbc: what is watched is stored, and a new start restores each folder's own listeners.
 */
class JdbcStoreTest {

    @Test
    void restoresObserversAndTheirListenersAtStart(@TempDir Path tmp) throws Exception {
        Path first = Files.createDirectories(tmp.resolve("first"));
        Path second = Files.createDirectories(tmp.resolve("second"));
        Path serverRoot = tmp.resolve("server");
        // spring.sql.init.mode=always makes Spring Boot run its SQL init scripts at each start,
        // not only for embedded databases.
        String[] properties = {"spring.datasource.url=jdbc:h2:file:" + tmp.resolve("db"), "spring.sql.init.mode=always"};
        // The server is made first because its constructor writes known_hosts and sets user.home
        // before any context starts.
        try (SftpTestServer server = new SftpTestServer(serverRoot, tmp.resolve("home"))) {
            try (ConfigurableApplicationContext context = TestHostApplication.start("jdbc", properties)) {
                FileAlterationMonitorService service = context.getBean(FileAlterationMonitorService.class);
                for (String dir : List.of("first", "second")) {
                    String observerId = service.createFileAlterationObserver(tmp.resolve(dir).toString());
                    // Each listener is added twice with the same values; the row count below shows
                    // the second add stores nothing new.
                    for (int add = 0; add < 2; add++) {
                        assertEquals(AlterationListenerStatus.SUCCESS, service.addAlterationListener(observerId, "/" + dir + "-copy",
                                SftpTestServer.HOST, SftpTestServer.USER, SftpTestServer.PASSWORD));
                    }
                }
                JdbcTemplate jdbcTemplate = new JdbcTemplate(context.getBean(DataSource.class));
                assertEquals(2, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM sync_file_alteration_observer", Integer.class));
                List<Map<String, Object>> rows = jdbcTemplate.queryForList("SELECT user_name, password FROM sync_alteration_listener");
                assertEquals(2, rows.size());
                for (Map<String, Object> row : rows) {
                    // The stored credentials differ from the plain ones, since they are saved
                    // encrypted with the configured AES key.
                    assertNotEquals(SftpTestServer.USER, row.get("user_name"));
                    assertNotEquals(SftpTestServer.PASSWORD, row.get("password"));
                }
            }

            try (ConfigurableApplicationContext context = TestHostApplication.start("jdbc", properties)) {
                FileAlterationMonitorService service = context.getBean(FileAlterationMonitorService.class);
                Files.writeString(first.resolve("a.txt"), "one");
                Files.writeString(second.resolve("b.txt"), "two");
                // Remote paths such as /first-copy land under serverRoot, the server's file root.
                // Each file reaching its own folder's copy shows that both observers were restored
                // with their own listeners.
                await().atMost(Duration.ofSeconds(90)).until(() -> Files.exists(serverRoot.resolve("first-copy/a.txt"))
                        && Files.exists(serverRoot.resolve("second-copy/b.txt")));
                assertEquals(AlterationListenerStatus.OBSERVER_NOT_EXIST, service.addAlterationListener("unknown", "/first",
                        SftpTestServer.HOST, SftpTestServer.USER, SftpTestServer.PASSWORD));
            }
        }
    }
}
