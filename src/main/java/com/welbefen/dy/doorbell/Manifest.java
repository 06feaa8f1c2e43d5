package com.welbefen.dy.doorbell;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.welbefen.dy.doorbell.permission.JPUSH_MESSAGE";
    /**
     * This permission uses the com.welbefen.callplug namespace, not this app's package.
     */
    public static final String CALL_KEEPALIVE = "com.welbefen.callplug.permission.CALL_KEEPALIVE";
  }
}
