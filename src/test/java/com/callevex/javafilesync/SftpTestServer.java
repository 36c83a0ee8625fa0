package com.callevex.javafilesync;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * An SFTP server (Apache MINA SSHD) on 127.0.0.2 port 22, the port JSch dials. 127.0.0.2 is
 * loopback but no interface's address, so the starter treats it as a remote host. Its files are
 * rooted in {@code root}; its host key goes to {@code home/.ssh/known_hosts}, and {@code home}
 * becomes user.home.
 */
public class SftpTestServer implements AutoCloseable {
    static final String HOST = "127.0.0.2";
    static final String USER = "sync";
    static final String PASSWORD = "secret";

    private final SshServer server = SshServer.setUpDefaultServer();

    SftpTestServer(Path root, Path home) throws Exception {
        Files.createDirectories(root);
        Files.createDirectories(home.resolve(".ssh"));
        server.setHost(HOST);
        server.setPort(22);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(home.resolve("hostkey.ser")));
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        KeyPair hostKey = server.getKeyPairProvider().loadKeys(null).iterator().next();
        Files.writeString(home.resolve(".ssh").resolve("known_hosts"),
                HOST + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n");
        System.setProperty("user.home", home.toString());
    }

    int activeSessions() {
        return server.getActiveSessions().size();
    }

    @Override
    public void close() throws Exception {
        server.stop(true);
    }
}
