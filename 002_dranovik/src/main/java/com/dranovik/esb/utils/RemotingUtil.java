/*
 * Finds this host's IP address and the MAC address of the interface that carries it. Both public
 * methods go through getLocalInetAddress, and each returns null instead of throwing when the
 * lookup fails.
 */
package com.dranovik.esb.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 本机网络信息工具类
 */
public class RemotingUtil {

    /**
     * 本机IP地址: 优先取非回环的IPv4地址
     */
    public static String getLocalAddress() {
        InetAddress address = getLocalInetAddress();
        return address == null ? null : address.getHostAddress();
    }

    /**
     * 本机IP地址所在网卡的MAC地址, 形如 00-1A-2B-3C-4D-5E
     */
    public static String getLocalMacAddress() {
        try {
            InetAddress address = getLocalInetAddress();
            // getByInetAddress returns null when no interface has that address; each step is
            // null-guarded, so this case yields null rather than an exception.
            NetworkInterface networkInterface = address == null ? null : NetworkInterface.getByInetAddress(address);
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // Each byte becomes two uppercase hex digits, with a dash before every one but the
                // first; byte -1 prints as FF because %X on a Byte adds 256 to negative values.
                sb.append(sb.length() == 0 ? "" : "-").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static InetAddress getLocalInetAddress() {
        try {
            // Takes the first interface that is up and not loopback and has a 4-byte address, so
            // IPv6-only interfaces are skipped; the order comes from getNetworkInterfaces.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.getAddress().length == 4 && !address.isLoopbackAddress()) {
                        return address;
                    }
                }
            }
            // When no such address exists, it falls back to getLocalHost, which may return a
            // loopback or IPv6 address.
            return InetAddress.getLocalHost();
        } catch (Exception e) {
            return null;
        }
    }
}
