// Stand-in for the app's repackaged Android Asynchronous Http Client (com.asyn.android.http):
// the loopj android-async-http 1.4.3 response handler (onSuccess(int,String), onFailure(Throwable,String),
// overridable protected sendFinishMessage()).
package com.asyn.android.http;

public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
