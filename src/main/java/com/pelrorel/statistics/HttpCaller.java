package com.pelrorel.statistics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpCaller {
	private static final int TIMEOUT = 10 * 1000;

	// POST请求, 返回响应内容, 失败时返回null
	public static String doPost(String url, byte[] data) {
		return request(url, data);
	}

	// GET请求, 返回响应内容, 失败时返回null
	public static String doGet(String url) {
		return request(url, null);
	}

	private static String request(String url, byte[] data) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (data != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				os.write(data);
				os.close();
			}
			InputStream is = conn.getInputStream();
			String result = new String(is.readAllBytes(), "UTF-8");
			is.close();
			return result;
		} catch (IOException e) {
			System.out.println("请求失败:" + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
