// Stand-in for the Baidu Frontia SDK (com.baidu.frontia.api.FrontiaSocialShareListener): share outcome.
package com.baidu.frontia.api;

public interface FrontiaSocialShareListener {
    void onSuccess();

    void onFailure(int errCode, String errMsg);

    void onCancel();
}
