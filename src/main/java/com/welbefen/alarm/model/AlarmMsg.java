package com.welbefen.alarm.model;

public class AlarmMsg {
    // 服务器地址
    public static String str_net_tcp;
    public static String str_net_http;

    public static int tcp_video_port;
    public static int tcp_voice_port;
    public static boolean isOpenPersonalProtect = false;
    public static boolean isOpenSeekHelp = false;

    public static String environment;

    public static String username;
    public static String password = "YOUR_PASSWORD";
    public static String userid;
}
