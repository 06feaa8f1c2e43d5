package com.welbefen.dy.doorbell.alipay;

/**
 * 解析支付宝返回串：resultStatus={9000};memo={...};result={...}
 * resultStatus：9000 支付成功，8000 处理中，其他为失败
 */
public class Result {

    public String resultStatus;

    public Result(String rawResult) {
        if (rawResult == null) {
            return;
        }
        for (String item : rawResult.split(";")) {
            if (item.startsWith("resultStatus=")) {
                resultStatus = getValue(item.substring("resultStatus=".length()));
            }
        }
    }

    // 去掉值两边的大括号
    private static String getValue(String content) {
        int start = content.indexOf('{');
        int end = content.lastIndexOf('}');
        if (start < 0 || end < start) {
            return content;
        }
        return content.substring(start + 1, end);
    }
}
