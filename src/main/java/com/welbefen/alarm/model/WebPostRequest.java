package com.welbefen.alarm.model;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.util.List;

/**
 * 以表单(UTF-8)提交POST请求，返回响应正文(原样，含引号)；失败返回null
 */
public class WebPostRequest {

	/** 值守中心地址，如"http://127.0.0.1:8080"；为空时用代码里的地址 */
	private static String server;

	/**
	 * 让报警代码改用另一个值守中心(url为空则不变)：先向它取服务器地址(正式环境的流程)，
	 * 之后的HTTP请求也发给它，呼叫和语音端口由它返回。
	 */
	public static void setServer(String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		server = url;
		AlarmMsg.environment = "formal";
	}

	/** 设置了值守中心时，把url的协议和主机端口换成它的，路径不变 */
	public static String at(String url) {
		return server == null ? url : server + url.substring(url.indexOf('/', "http://".length()));
	}

	public static String sendPostRequest(String url, List<NameValuePair> params) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(at(url));
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
			HttpConnectionParams.setSoTimeout(httpParams, 15 * 1000);
			httpPost.setParams(httpParams);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}
}
