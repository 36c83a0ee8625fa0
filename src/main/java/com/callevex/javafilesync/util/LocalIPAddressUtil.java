package com.callevex.javafilesync.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * A utility class to check if an IP address is local.
 * 判断ip地址是否为本地ip工具类
 */
public class LocalIPAddressUtil {

    /**
     * Get local ip address.
     * @return the local ip address
     */
    public static String getLocalIPAddress() {
        // Returns the first address that qualifies, in the order the interfaces and their
        // addresses are enumerated.
        try {
            Enumeration<NetworkInterface> interfaceEnum = NetworkInterface.getNetworkInterfaces();
            while (interfaceEnum.hasMoreElements()) {
                NetworkInterface networkInterface = interfaceEnum.nextElement();
                Enumeration<InetAddress> addressEnum = networkInterface.getInetAddresses();
                while (addressEnum.hasMoreElements()) {
                    InetAddress address = addressEnum.nextElement();
                    // Link-local, loopback and any address containing ':' (IPv6 form) are skipped,
                    // so only an IPv4 address can be returned.
                    if (!address.isLinkLocalAddress() && !address.isLoopbackAddress() && !address.getHostAddress().contains(":")) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // The result is null when no interface has a qualifying address or the enumeration fails.
        return null;
    }


    /**
     * Check if the given ip address is local.
     * @param ipAddress the ip address to check
     * @return true if the given ip address is local, false otherwise
     */
    public static boolean isLocalIPAddress(String ipAddress) {
        try {
            // getByName also accepts host names and may do a DNS lookup. Any failure is caught
            // below and reported as false.
            InetAddress address = InetAddress.getByName(ipAddress);
            Enumeration<NetworkInterface> interfaceEnum = NetworkInterface.getNetworkInterfaces();
            while (interfaceEnum.hasMoreElements()) {
                NetworkInterface networkInterface = interfaceEnum.nextElement();
                Enumeration<InetAddress> addressEnum = networkInterface.getInetAddresses();
                while (addressEnum.hasMoreElements()) {
                    InetAddress localAddress = addressEnum.nextElement();
                    if (address.equals(localAddress)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void main(String[] args) {
        boolean isLocal = isLocalIPAddress("192.168.5.1");
        System.out.println("Local IP address: " + isLocal);
    }
}
