/*
 * Performs HTTP GET and form POST requests through Apache HttpClient and a JSON POST through
 * HttpURLConnection, returning response bodies decoded with a guessed charset. GET and form POST
 * take a short-lived client from static factories that set timeouts and, for getX and POST, a
 * randomly chosen browser user agent, then pass through one shared execute routine. That routine
 * reads a 200 response, un-gzips it when the server says so, keeps at most 10,000,000 bytes and
 * maps network exceptions to UIException messages. An instance keeps the context that the online
 * check uses before a JSON post.
 */
package com.api.network;

import android.content.Context;

import com.api.content.CharsetDetector;
import com.api.exception.NetErrorException;
import com.api.exception.UIException;
import com.api.utils.AndroidUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class ConnectUtil {

	/**
	 * Browser user agent strings; the client factories pick one per client, an index from 0 to 7
	 * across the 8 entries.
	 */
	private final static List<String> uaList;
	
	static {
		uaList = new ArrayList<String>();  //用户代理列表
        uaList.add("Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6");
        uaList.add("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_0) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.56 Safari/535.11");
        uaList.add("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");
        uaList.add("NOKIA5700/ UCWEB7.0.2.37/28/999");  //诺基亚
        uaList.add("Mozilla/4.0 (compatible; MSIE 6.0; ) Opera/UCWEB7.0.2.37/28/999");  //欧朋
        uaList.add("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; 360SE)");    //360浏览器
        uaList.add("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; TencentTraveler 4.0)");  //腾讯TT
        uaList.add("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; Maxthon 2.0)");   //傲游
	}

	private HttpClient httpClient;
	private HttpParams httpParams;
	private Context context = null;
	private String apiUrl;
	private String mSession = null;

	/**
	 * Construction runs initClient; the request methods below each obtain a separate client from
	 * the static factories.
	 */
	public ConnectUtil(Context context) {
		this.context = context;
		initClient();
	}

	/**
	 * Sends paramsMap as a UTF-8 form body; paramsMap must be non-null because its entries are
	 * iterated. A URL that HttpPost rejects becomes a UIException before anything is sent, and the
	 * response goes through execute with a client from getPostHttpClient (10 s connect, 30 s
	 * read).
	 */
	public String post(String url, Map<String, String> paramsMap) throws UIException {
		HttpPost request;
		try {
			request = new HttpPost(url);
		} catch (Exception e) {
			throw new UIException("参数不正确");
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (Entry<String, String> entry : paramsMap.entrySet()) {
            String pName = entry.getKey();
            String pValue = entry.getValue();
            params.add(new BasicNameValuePair(pName, pValue));
        }
		try {
			// UTF-8 is a charset every Java platform must support, so the empty catch below is not
			// reached in practice.
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (UnsupportedEncodingException ignore) {
		}
		return execute(getPostHttpClient(url), request);
	}

	/**
	 * Configures the instance client with zero connect and read timeouts, which HttpClient treats
	 * as no limit, plus a default proxy route on port 80 for all its requests.
	 */
	private void initClient() {
		// 设置服务器和端口,此代码段用于代理请求,设置好代理,所有请求都和通过这个代理请求

		httpParams = new BasicHttpParams();
		// 设置建立连接的最大时间 即请求超时时间
		HttpConnectionParams.setConnectionTimeout(httpParams, 0);
		// 设置通信最大时间 即响应超时
		HttpConnectionParams.setSoTimeout(httpParams, 0);
		httpClient = new DefaultHttpClient(httpParams);
		HttpHost httpHost = new HttpHost("10.0.0.172", 80, "http");
		httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
	}

	// 从响应头中取session
	private String getSession(Header[] headers) {
		// Returns the value of the first Set-Cookie header, matching the name case-insensitively,
		// or null when none is present; headers must be non-null.
		for (int i = 0; i < headers.length; i++) {
			if (headers[i].getName().equalsIgnoreCase("Set-cookie")) {
				System.out.println("get cookie" + headers[i].getValue());
				return headers[i].getValue();
			}
		}
		return null;
	}

	// get请求增加相应的头信息
	private void addHeader(HttpGet httpGet, String session) {
		// Marks the GET as keep-alive and uncached; a given session is sent as the Cookie header
		// after being upper-cased.
		httpGet.setHeader("Connection", "Keep-Alive");
		httpGet.setHeader("Pragma", "no-cache");
		httpGet.setHeader("Proxy-Connection", "Keep-Alive");
		httpGet.setHeader("Accept", "*/*");
		if (session != null)
			httpGet.setHeader("Cookie", ("" + session).toUpperCase());
	}

	/**
	 * Returns the decoded body of the trimmed url. An empty or missing body, which execute yields
	 * for any non-200 status, becomes a UIException; other runtime exceptions, such as a URL
	 * HttpGet rejects, are printed and leave the result as an empty string.
	 */
	public String get(String url, boolean isShowProgress, boolean cacheable) throws UIException, IOException {
		String result = "";
		try {
			HttpGet httpGet = new HttpGet(url.trim());
            result = execute(httpGet);
			if (result == null || result.length() == 0) {
				throw new UIException("无法获取数据");
			}
		} catch (UIException e) {
			// Rethrown as a fresh UIException that carries only the message.
			throw new UIException(e.getLocalizedMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

    /**
     * Same rules as get, but through executeX, whose client sends a random user agent.
     */
    public String getX(String url, boolean isShowProgress, boolean cacheable) throws UIException, IOException {
		String result = "";
		try {
			HttpGet httpGet = new HttpGet(url.trim());
            result = executeX(httpGet);
			if (result == null || result.length() == 0) {
				throw new UIException("无法获取数据");
			}
		} catch (UIException e) {
			throw new UIException(e.getLocalizedMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	public String get(String url) throws UIException, IOException {
		return this.get(url, true, true);
	}
	
	/**
	 * Returns null for null bytes, otherwise decodes with the charset CharsetDetector guesses; if
	 * that name can't build a String, for example an unsupported encoding, the exception is
	 * swallowed and null is returned.
	 */
	public static String getHtmlByCharsetDetect(byte[] bytes){
		String html=null;
		if(bytes==null){
			return null;
		}
		
		String guessEncoding = CharsetDetector.guessEncoding(bytes);
		
		try {
			html=new String(bytes, guessEncoding);
		} catch (Exception e) {
			
		}
		
		return html;
	}

	public String getX(String url) throws UIException, IOException {
		return this.getX(url, true, true);
	}

    /**
     * Only delegates to getHtmlByCharsetDetect, which throws no checked exception, so the declared
     * IOException does not arise here.
     */
    public static String convertStreamToString(byte[] byteCode) throws IOException {
        return getHtmlByCharsetDetect(byteCode);
	}

	/**
	 * return input stream for the specific url
	 *
	 * @param url
	 * @return InputStream
	 * @throws UIException
	 */
	public static InputStream getInputStream(final String url) throws UIException {
		// On a 200 response with an entity, returns the live content stream and leaves the client
		// open, so the caller must close the stream; any other status shuts the client down and
		// returns null. Every exception becomes a UIException reading as a network error.
		DefaultHttpClient httpClient = getHttpClient(url);
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			if (response != null && response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						return entity.getContent();
					} 
				}
			}
			httpClient.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new UIException("网络错误");
		} catch (IOException e) {
			e.printStackTrace();
			throw new UIException("网络错误");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new UIException("网络错误");
		} catch (Exception e) {
			e.printStackTrace();
			throw new UIException("网络错误");
		}

		return null;
	}

	/**
	 * Common core of the Apache requests: reads the body only when an entity exists and the status
	 * line text contains "200", otherwise returns an empty string. The input stream is closed in
	 * finally; closing the client is left to the caller.
	 */
	private String execute(HttpClient httpClient,HttpUriRequest httpUriRequest) throws UIException {
		String result = "";
		InputStream is = null;
		try {
			HttpResponse response=httpClient.execute(httpUriRequest);
			HttpEntity entity = response.getEntity();
			String statusString = response.getStatusLine().toString();
			Header header = response.getFirstHeader("Content-Encoding");

			if (entity != null && statusString.contains("200")) {
				is = entity.getContent();
				if (header != null && header.getValue().equalsIgnoreCase("gzip")) { // 如果使用gzip
					is = new GZIPInputStream(is);
				}

				int i = -1;
				int sum = 0;
				// Caps the body: with 9,999,000 bytes read and a 2,048-byte chunk arriving, sum
				// becomes 10,001,048, so only 10,000,000 − 9,999,000 = 1,000 bytes are written
				// before reading stops.
				final int MAX_BYTE_LENGTH = 10000000;
				final int ARRAY_LENGTH = 2048;
				byte[] byteCode = new byte[ARRAY_LENGTH];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while ((i = is.read(byteCode)) != -1) {
					sum += i;
					if (sum > MAX_BYTE_LENGTH) {
						baos.write(byteCode, 0, MAX_BYTE_LENGTH - (sum - i));
						break;
					} else {
						baos.write(byteCode, 0, i);
					}
				}
				// Decoding runs once on the whole buffer, so multibyte characters split across
				// 2,048-byte chunks stay intact.
				result = convertStreamToString(baos.toByteArray());
				baos.close();
			}

		} catch (org.apache.http.conn.ConnectTimeoutException e) {
			throw new UIException("网络连接超时、稍候重试.");
		} catch (java.net.SocketTimeoutException e) {
            throw new UIException("网络连接超时、稍候重试.");
        } catch (UnknownHostException e) {
			e.printStackTrace();
			throw new UIException("无法连接服务器、稍候重试.");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new UIException("网络错误、稍候重试.");
		} catch (IOException e) {
			e.printStackTrace();
			throw new UIException("网络错误、稍候重试.");
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();

			}
		}
		return result;
	}

	/**
	 * Uses a client from getHttpClient (100 s connect, 600 s read, no user agent) and shuts its
	 * connection manager down in finally, even when execute throws.
	 */
	private String execute(HttpUriRequest httpUriRequest) throws UIException {
        DefaultHttpClient httpClient = getHttpClient(httpUriRequest.getURI().toString());
		String result;
		try {
			result = execute(httpClient, httpUriRequest);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

    /**
     * Same as execute, but the client from getHttpClientX also sends a random user agent.
     */
    private String executeX(HttpUriRequest httpUriRequest) throws UIException {
        DefaultHttpClient httpClient = getHttpClientX(httpUriRequest.getURI().toString());
		String result;
		try {
			result = execute(httpClient, httpUriRequest);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Builds a fresh client on every call, with redirects on and a random user agent; post uses it
	 * for form requests.
	 */
	public static DefaultHttpClient getPostHttpClient(String url) {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000); // 设置请求超时10秒
		HttpConnectionParams.setSoTimeout(httpParameters, 30000); // 设置等待数据超时30秒
        HttpConnectionParams.setSocketBufferSize(httpParameters, 8192); // 在创建套接字时设置缓冲区大小

		HttpClientParams.setRedirecting(httpParameters, true);// 设置重定向，缺省为true
		// Seeding from the current time means two clients built in the same millisecond get the
		// same agent.
		HttpProtocolParams.setUserAgent(httpParameters, uaList.get(new Random(System.currentTimeMillis()).nextInt(uaList.size())));

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		return httpClient;
	}

	/**
	 * Fresh client with 100 s connect and 600 s read timeouts in milliseconds, an 8,192-byte
	 * socket buffer and a charset value set under a custom key; no user agent is chosen here.
	 */
	public static DefaultHttpClient getHttpClient(String url) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 100000); // 请求超时
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 600000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192);
        httpClient.getParams().setParameter("http.protocol.booklist_content-charset", HTTP.UTF_8);
		return httpClient;
	}

    /**
     * Same settings as getHttpClient, plus one user agent picked at random from uaList.
     */
    public static DefaultHttpClient getHttpClientX(String url) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 100000); // 请求超时
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 600000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192);
		httpClient.getParams().setParameter("http.protocol.booklist_content-charset", HTTP.UTF_8);
		HttpProtocolParams.setUserAgent(httpClient.getParams(), uaList.get(new Random(System.currentTimeMillis()).nextInt(uaList.size())));
        return httpClient;
	}

    /**
     * 改写DefaultHttpClient，增加一个返回当前设置代理host的getter
     */
	static class DefaultHttpClientSupportedProxy extends DefaultHttpClient {
		/**
		 * isProxy is true exactly when target is non-null.
		 */
		private HttpHost target = null;
        public boolean isProxy() {
            return (target != null);
        }
        public HttpHost getProxyTarget() {
			return target;
		}
	}
	/**
	 * Throws NetErrorException when AndroidUtils reports the context offline and returns normally
	 * otherwise.
	 */
	private void throwNoNet() throws NetErrorException {
		if (!AndroidUtils.isOnline(context))
			throw new NetErrorException("网络不可用，请检查网络状态");
	}

	/**
	 * Checks connectivity before opening anything, so an offline device gets a NetErrorException
	 * directly. Sends jsonStr as a UTF-8 application/json body and returns an empty string for
	 * HTTP 200 and null for any other status, without reading the response body. After the
	 * connection opens, it is disconnected in finally on every path.
	 */
	public String postJsonData(final String url, final String jsonStr) throws UIException {		
		throwNoNet();
		try {
			URL url_ = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) url_.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true); // 设置允许输出
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type","application/json");

			try {
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				try {
					dos.write(jsonStr.toString().getBytes("utf-8"));
					dos.flush();
				} finally {
					// Closing the output before getResponseCode finishes the request body so the
					// server can answer.
					dos.close();
				}
				if (HttpStatus.SC_OK == conn.getResponseCode()) {
	                return "";
				} else {
					return null;
				}
			} finally {
				conn.disconnect();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new UIException("无法连接服务器");
		} catch (java.net.SocketTimeoutException e) {
            e.printStackTrace();
            throw new UIException("连接超时");
        } catch (IOException e) {
            e.printStackTrace();
            throw new UIException("网络错误");
        } catch (Exception e) {
            e.printStackTrace();
            throw new UIException("网络错误");
        }
	}
}
