package com.callevex.javafilesync.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class LocalIPAddressUtilTest {

    @Test
    void tellsAddressesOfThisMachine() throws Exception {
        assertTrue(LocalIPAddressUtil.isLocalIPAddress("127.0.0.1"));
        // Loopback, but no interface's address.
        assertFalse(LocalIPAddressUtil.isLocalIPAddress("127.0.0.2"));

        // The returned address is not loopback, yet it still counts as local, so it belongs to one
        // of this machine's interfaces.
        String address = LocalIPAddressUtil.getLocalIPAddress();
        assertNotNull(address);
        assertFalse(InetAddress.getByName(address).isLoopbackAddress());
        assertTrue(LocalIPAddressUtil.isLocalIPAddress(address));
    }
}
