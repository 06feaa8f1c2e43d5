// Stand-in for the app's repackaged Android Asynchronous Http Client (com.asyn.android.http):
// hands every call on to loopj android-async-http 1.4.3, whose API the app is written against.
package com.asyn.android.http;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}
