/*
 * Declares JNI entry points into the native tun2socks library, which is loaded when the class is
 * first used, for running and ending a tunnel and switching UDP gateway keep-alive.
 */
package com.zalvitia.fgv.service;

public class Tun2Socks {
  public static native int runTun2Socks(
    int vpnInterfaceFileDescriptor,
    int vpnInterfaceMTU,
    String vpnIpAddress,
    String vpnNetMask,
    String socksServerAddress,
    String udpgwServerAddress,
    int udpgwTransparentDNS);

  public static native int disableUdpGwKeepAlive();

  public static native int enableUdpGwKeepAlive();

  public static native int terminateTun2Socks();

  public static void logTun2Socks(String channel, String level, String message) {
  }

  static {
    System.loadLibrary("tun2socks");
  }

}
