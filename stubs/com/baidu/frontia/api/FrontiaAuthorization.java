// Stand-in for the Baidu Frontia SDK (com.baidu.frontia.api.FrontiaAuthorization): the social media names.
package com.baidu.frontia.api;

public class FrontiaAuthorization {
    public enum MediaType {
        SINAWEIBO, WEIXIN, QZONE, QQWEIBO, QQFRIEND
    }
}
