/*
 * Wraps socket, DNS and connectivity calls behind NetworkBridge.isNetworkEnabled for the SDK id.
 * Each method logs, then runs the real call when network access is enabled. Otherwise it fails the
 * way a device without a network would: socket operations throw IOException, name lookups throw
 * UnknownHostException, and connectivity queries report no active network or not connected.
 * Creating a Socket is not gated, so a blocked socket fails at connect or when its streams are
 * requested.
 */
package com.safedk.android.internal.partials;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class GarladorNetworkBridge {


    public static Socket socketCtor(Proxy proxy) throws IllegalArgumentException {
        Logger.d("GarladorNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarladorNetworkBridge;->socketCtor(Ljava/net/Proxy;)Ljava/net/Socket;");
        // Constructing a Socket with a Proxy opens no connection; the enabled check happens in
        // socketConnect and the stream getters.
        return new Socket(proxy);
    }

    public static void socketConnect(final Socket targetInstance, final SocketAddress remoteAddr, final int timeout) throws IOException {
        Logger.d("GarladorNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarladorNetworkBridge;->socketConnect(Ljava/net/Socket;Ljava/net/SocketAddress;I)V");
        if (NetworkBridge.isNetworkEnabled("co.garlador")) {
            // timeout is in milliseconds, with 0 meaning no limit, as Socket.connect defines.
            targetInstance.connect(remoteAddr, timeout);
        } else {
            throw new IOException("Network access denied.");
        }
    }

    public static InetAddress getByName(final String host) throws UnknownHostException {
        Logger.d("GarladorNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarladorNetworkBridge;->getByName(Ljava/lang/String;)Ljava/net/InetAddress;");
        if (NetworkBridge.isNetworkEnabled("co.garlador")) {
            return InetAddress.getByName(host);
        } else {
            // UnknownHostException is an IOException, so callers catching IOException also catch a
            // blocked lookup.
            throw new UnknownHostException();
        }
    }

    public static InetAddress[] getAllByName(final String host) throws UnknownHostException {
        Logger.d("GarladorNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarladorNetworkBridge;->getAllByName(Ljava/lang/String;)[Ljava/net/InetAddress;");
        if (NetworkBridge.isNetworkEnabled("co.garlador")) {
            // Same check as getByName; a blocked lookup throws rather than returning an empty
            // array.
            return InetAddress.getAllByName(host);
        } else {
            throw new UnknownHostException();
        }
    }

    public static InputStream socketGetInputStream(final Socket targetInstance) throws IOException {
        Logger.d("GarladorNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarladorNetworkBridge;->socketGetInputStream(Ljava/net/Socket;)Ljava/io/InputStream;");
        if (NetworkBridge.isNetworkEnabled("co.garlador")) {
            return targetInstance.getInputStream();
        } else {
            throw new IOException("Network access denied.");
        }
    }

    public static OutputStream socketGetOutputStream(final Socket targetInstance) throws IOException {
        Logger.d("GarladorNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarladorNetworkBridge;->socketGetOutputStream(Ljava/net/Socket;)Ljava/io/OutputStream;");
        if (NetworkBridge.isNetworkEnabled("co.garlador")) {
            // Both stream getters check the flag on each call, so a socket connected while enabled
            // still fails here once access is disabled.
            return targetInstance.getOutputStream();
        } else {
            throw new IOException("Network access denied.");
        }
    }

    public static Socket socketFactoryCreateSocket(final SocketFactory targetInstance) throws IOException {
        Logger.d("GarladorNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarladorNetworkBridge;->socketFactoryCreateSocket(Ljavax/net/SocketFactory;)Ljava/net/Socket;");
        if (NetworkBridge.isNetworkEnabled("co.garlador")) {
            // The socket returned is unconnected, as SocketFactory.createSocket() makes it.
            return targetInstance.createSocket();
        } else {
            throw new IOException("Network access denied");
        }
    }

    public static NetworkInfo connectivityManagerGetActiveNetworkInfo(final ConnectivityManager targetInstance) {
        Logger.d("GarladorNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarladorNetworkBridge;->connectivityManagerGetActiveNetworkInfo(Landroid/net/ConnectivityManager;)Landroid/net/NetworkInfo;");
        if (!NetworkBridge.isNetworkEnabled("co.garlador")) {
            // Null is also what ConnectivityManager.getActiveNetworkInfo returns when no default
            // network is active, so a disabled check reads as offline.
            return null;
        } else {
            return targetInstance.getActiveNetworkInfo();
        }
    }

    public static boolean networkInfoIsConnected(final NetworkInfo targetInstance) {
        Logger.d("GarladorNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/GarladorNetworkBridge;->networkInfoIsConnected(Landroid/net/NetworkInfo;)Z");
        if (!NetworkBridge.isNetworkEnabled("co.garlador")) {
            return false;
        } else {
            // When disabled, targetInstance is not read, so a null from
            // connectivityManagerGetActiveNetworkInfo yields false; when enabled, it must be
            // non-null.
            return targetInstance.isConnected();
        }
    }
}
