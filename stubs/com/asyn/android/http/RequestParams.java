// Stand-in for the app's repackaged Android Asynchronous Http Client (com.asyn.android.http):
// the loopj android-async-http 1.4.3 request parameters (put(String,String), put(String,File)).
package com.asyn.android.http;

public class RequestParams extends com.loopj.android.http.RequestParams {
}
