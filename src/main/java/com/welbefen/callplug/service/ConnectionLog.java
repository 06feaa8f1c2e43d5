package com.welbefen.callplug.service;

/**
 * 连接日志（KeepAliveService 只声明了该类型的字段）
 */
public class ConnectionLog {
}
