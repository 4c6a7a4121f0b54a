/*
 * Sends one HTTP GET or POST per task to a web service and turns the reply into a WebEntity that
 * is handed to a RemoteCallListener. The invoke methods pick a server, build an InputParam and
 * call execute; doInBackground then makes a fresh client, sends through sendGET or sendPOST, and
 * shuts the client down. Status codes of 400 or more become error entities carrying the body text,
 * and other bodies are parsed from JSON into the InputParam class. onPostExecute sorts the result
 * by its error code into the listener's callbacks and hides the progress dialog when showLoading
 * is set.
 */
package net.jalrenex.webservice;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.jalrenex.Constants;
import net.jalrenex.content.BibleServiceListener;
import net.jalrenex.content.update.UpdateContent;
import net.jalrenex.db.entity.NoteEntity;
import net.jalrenex.ui.DialogFactory;
import net.jalrenex.util.CommonUtils;
import net.jalrenex.util.LogService;
import net.jalrenex.webservice.entity.Authorization;
import net.jalrenex.webservice.entity.Cmd;
import net.jalrenex.webservice.entity.Read;
import net.jalrenex.webservice.entity.Store;
import net.jalrenex.webservice.entity.StoreCmd;
import net.jalrenex.webservice.entity.WebEntity;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.CharArrayBuffer;

/***
 * {@link AsyncTask} that performs the remote call and parses the response. Results are delivered to the
 * {@link RemoteCallListener} given in the constructor.
 */
public class WebServiceTask extends AsyncTask<WebServiceTask.InputParam, Void, WebEntity> {
	private final static String TAG = WebServiceTask.class.getSimpleName();

	/**
	 * Set by sendGET and read by the finally block of doInBackground, which aborts it and clears
	 * it once the call has ended.
	 */
	private HttpGet httpget = null;
	private HttpPost httppost;

	/**
	 * Built anew by getClient on every doInBackground run; its connection manager is shut down in
	 * the same run.
	 */
	private DefaultHttpClient httpclient = null;

	private final Context  ctx;
	
	/**
	 * Receives exactly one callback from onPostExecute per executed task, chosen by the result's
	 * success flag and error code.
	 */
	protected RemoteCallListener listener;

	private final boolean showLoading;
	private final boolean hasInternet = true;
	
	/**
	 * Error codes 401 and 403 lead to onUnauthorized, code 1 to onNoInternetError and any other
	 * failure to onRemoteCallError.
	 */
	public interface RemoteCallListener {
		public void onRemoteCallComplete(Object results);

		public void onRemoteCallError(String error);

		public void onUnauthorized(String error);
		
		public void onNoInternetError();
	}

	/***
	 * Data necessary to make one http request
	 */
	public static class InputParam {
		/**
		 * doInBackground only dispatches these two values; any other callType sends nothing and
		 * ends as a WebEntity(false) failure.
		 */
		public static final int GET = 0;
		public static final int POST = 1;

		public String url;
		/**
		 * Must be a WebEntity type, or String for error bodies, because a parsed success body is
		 * cast to WebEntity.
		 */
		public Class clazz;
		public int callType = 0;
		public boolean shouldUseBasicAuth = false;
		public String username;
		public String password;
		public List<NameValuePair> nameValuePairs; // payload for the http
													// request (works for both
													// POST and GET)

		public InputParam(String url, Class clazz, int callType, List<NameValuePair> nameValuePairs) {
			this.nameValuePairs = nameValuePairs;
			this.url = url;
			this.clazz = clazz;
			this.callType = callType;
		}

		/**
		 * Turns basic auth on and leaves nameValuePairs null, so a GET built this way has an empty
		 * query and a POST has no body.
		 */
		public InputParam(String url, Class clazz, int callType, String username, String password) {
			this.shouldUseBasicAuth = true;
			this.username = username;
			this.password = password;
			this.url = url;
			this.clazz = clazz;
			this.callType = callType;
		}

		public InputParam() {
		}
		
		/**
		 * Appends each payload pair as name:value on its own line after the url, for logging.
		 */
		@Override
		public String toString() {
			String res = "InputParam [url=" + url + "]";
			
			if (nameValuePairs != null) {
				for (int i = 0; i < nameValuePairs.size(); i++) {
					res += "\n" + nameValuePairs.get(i).getName() + ":" + nameValuePairs.get(i).getValue();
				}
				
				return res;
			} else
				return res;
		}
	}

	/***
	 * @param context
	 *            the context of the application
	 */
	public WebServiceTask(Context context, boolean showLoading, RemoteCallListener listener) {
		this.ctx = context;
		this.listener = listener;
		this.showLoading = showLoading;
	}

	/**
	 * The server reported closest is tried first and the other one is used when the probe fails.
	 * For example, if getClosestServer returns 1 and the primary host does not answer, the request
	 * goes to the secondary host.
	 */
	public void invokeGetUpdate() {
		String url = null;
		boolean lastCheckedServerIsRo = false;
		// Any value other than 1 selects the secondary host first.
		if(CommonUtils.getClosestServer() == 1) {
			url = "http://primary.bibleapp.example/" + Constants.HTTP_EBIBLIA_CONTENT;
			lastCheckedServerIsRo = true;
		} else {
			url = "http://secondary.bibleapp.example/" + Constants.HTTP_EBIBLIA_CONTENT;
		}
		
		// Stays false when isOnline throws, so a timeout, unknown host or protocol failure
		// switches to the other server just as a negative answer would.
		boolean online = false;
		try {
			online = CommonUtils.isOnline(ctx, url);
		} catch (SocketTimeoutException
				| UnknownHostException | ProtocolException e) {
			// an unknown host or failed probe counts as no answer
		}
		if (!online) {
			if(lastCheckedServerIsRo)
				url = "http://secondary.bibleapp.example/" + Constants.HTTP_EBIBLIA_CONTENT;
			else
				url = "http://primary.bibleapp.example/" + Constants.HTTP_EBIBLIA_CONTENT;
		}
		
		// Because an AsyncTask can be executed only once, each WebServiceTask instance can serve
		// only one invoke call.
		execute(new InputParam(url, UpdateContent.class, InputParam.GET, null));
	}
	
	/**
	 * Selects the server the same way invokeGetUpdate does, then posts the command serialized as
	 * JSON under the name cmd.
	 */
	public void invokeRequestAuthorization(String command, String clientId, String email, String password, String name) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		Cmd cmd = new Cmd(command);
		cmd.params.add(clientId);
		cmd.params.add(email);
		cmd.params.add(password);
		cmd.params.add(name);

		String url = null;
		boolean lastCheckedServerIsRo = false;
		if(CommonUtils.getClosestServer() == 1) {
			url = "http://primary.bibleapp.example/" + Constants.CMD_HOST;
			lastCheckedServerIsRo = true;
		} else {
			url = "http://secondary.bibleapp.example/" + Constants.CMD_HOST;
		}
		boolean online = false;
		try {
			online = CommonUtils.isOnline(ctx, url);
		} catch (SocketTimeoutException
				| UnknownHostException | ProtocolException e) {
			// an unknown host or failed probe counts as no answer
		}
		if (!online) {
			if(lastCheckedServerIsRo)
				url = "http://secondary.bibleapp.example/" + Constants.CMD_HOST;
			else
				url = "http://primary.bibleapp.example/" + Constants.CMD_HOST;
		}
		
		// A failure to serialize the command never reaches doInBackground, so the listener and the
		// progress dialog are handled here instead.
		try {
			nameValuePairs.add(new BasicNameValuePair("cmd", JsonUtil.objectToJson(cmd, Cmd.class)));
			execute(new InputParam(url, Authorization.class, InputParam.POST, nameValuePairs));
		} catch (Exception e) {
			LogService.log(TAG, e.getMessage());
			
			if (listener != null)
				listener.onRemoteCallError("Cannot create " + command + " command!");
			
			if (showLoading)
				DialogFactory.getInstance().hideProgress();
		}
	}
	
	/**
	 * Leaves the server choice to ServerUrlSelectionTask and runs this task from its callback, so
	 * the request starts only after that task has finished.
	 */
	public void newinvokeRequestAuthorization(final String command, String clientId, String email, String password, String name) {
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		final Cmd cmd = new Cmd(command);
		cmd.params.add(clientId);
		cmd.params.add(email);
		cmd.params.add(password);
		cmd.params.add(name);
		
		ServerUrlSelectionTask urlSelectTask = new ServerUrlSelectionTask(ctx, new BibleServiceListener<String>() {
			@Override
			public void done(String url, String errorMsg) {
				// A null url only logs and shows a toast; no listener method runs and the progress
				// dialog is left as it is.
				if (url != null) {
			        try {
						nameValuePairs.add(new BasicNameValuePair("cmd", JsonUtil.objectToJson(cmd, Cmd.class)));
						execute(new InputParam(url, Authorization.class, InputParam.POST, nameValuePairs));
					} catch (Exception e) {
						LogService.log(TAG, e.getMessage());
						
						if (listener != null)
							listener.onRemoteCallError("Cannot create " + command + " command!");
						
						if (showLoading)
							DialogFactory.getInstance().hideProgress();
					}
				} else {
					// error occurred
					LogService.log(TAG, "ERROR MSG : " + errorMsg);
					LogService.toast(ctx, "Server error!");
				}
			}
		});
		urlSelectTask.execute();
	}
	
	/**
	 * Builds a read command from email, userId and since and posts it once ServerUrlSelectionTask
	 * has supplied a url; the reply is parsed as Read.
	 */
	public void invokeRead(final String command, String email, String userId, String since) {
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		final Cmd cmd = new Cmd(command);
		cmd.params.add(email);
		cmd.params.add(userId);
		cmd.params.add(since);
		
		ServerUrlSelectionTask urlSelectTask = new ServerUrlSelectionTask(ctx, new BibleServiceListener<String>() {
			@Override
			public void done(String url, String errorMsg) {
				if (url != null) {
					try {
						nameValuePairs.add(new BasicNameValuePair("cmd", JsonUtil.objectToJson(cmd, Cmd.class)));
						execute(new InputParam(url, Read.class, InputParam.POST, nameValuePairs));
					} catch (Exception e) {
						LogService.log(TAG, "[--- invokeRead ---] : " + e.getMessage());

						if (listener != null)
							listener.onRemoteCallError("Cannot create " + command + " command!");

						if (showLoading)
							DialogFactory.getInstance().hideProgress();
					}
				} else {
					// error occurred
					LogService.log(TAG, "ERROR MSG : " + errorMsg);
					LogService.toast(ctx, "Server error!");
				}
			}
		});
		urlSelectTask.execute();
	}

	/**
	 * Returns early, with no request and no listener call, when the note list is null or empty.
	 */
	public void invokeStore(String command, String email, String userId, List<NoteEntity> arrayOfNotes) {
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		final StoreCmd cmd = new StoreCmd(command);
		cmd.params.add(email);
		cmd.params.add(userId);

		// Only notes whose note value is non-null are sent. For example, three notes where one has
		// a null value give a list of two. If every value is null, an empty list is still sent.
		if (arrayOfNotes != null && arrayOfNotes.size() > 0) {
			ArrayList<NoteEntity> notes = new ArrayList<NoteEntity>();

			for (int i = 0; i < arrayOfNotes.size(); i++) {
				if (arrayOfNotes.get(i).getNoteValue() != null)
					notes.add(arrayOfNotes.get(i));
			}
			cmd.params.add(notes);
		} else {
			LogService.log(TAG, "arrayOfNotes is : " + arrayOfNotes);
			return;
		}

		// The url choice and the error handling follow invokeRead, and the reply is parsed as
		// Store.
		ServerUrlSelectionTask urlSelectTask = new ServerUrlSelectionTask(ctx, new BibleServiceListener<String>() {
			@Override
			public void done(String url, String errorMsg) {
				if (url != null) {
					try {
						nameValuePairs.add(new BasicNameValuePair("cmd", JsonUtil.objectToJson(cmd, StoreCmd.class)));
						execute(new InputParam(url, Store.class, InputParam.POST, nameValuePairs));
					} catch (Exception e) {
						if (listener != null)
							listener.onRemoteCallError("Cannot create " + command + "command!");

						if (showLoading)
							DialogFactory.getInstance().hideProgress();
					}	
				} else {
					// error occurred
					LogService.log(TAG, "ERROR MSG : " + errorMsg);
					LogService.toast(ctx, "Server error!");
				}
			}
		});
		urlSelectTask.execute();
	}

	/**
	 * Builds one client per request with 30 second connect and read timeouts and a thread-safe
	 * connection manager for plain http on port 80 and https on port 443.
	 */
	public DefaultHttpClient getClient() {
		// create the params bundle
		HttpParams params = new BasicHttpParams();
		// Turning off expect-continue makes a POST send its body at once, without waiting for an
		// interim 100 reply.
		params.setBooleanParameter("http.protocol.expect-continue", false);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");

		// timeouts
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);

		// create and initialize scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		return new DefaultHttpClient(cm, params);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(WebEntity result) {
		// result is never null here because doInBackground replaces a null with WebEntity(false);
		// listener is used without a null check, so the task needs one set.
		if (result.success) {
			listener.onRemoteCallComplete(result);
		} else {
			// error
			if (result.errorCode == 1) { // internet connection problem
				listener.onNoInternetError();
			} else if (result.errorCode == 401 || result.errorCode == 403) { // unauthorized
				listener.onUnauthorized(result.errorMessage);
			} else {
				listener.onRemoteCallError(result.errorMessage);
			}
		}
		// Runs after every outcome, so a progress dialog shown by the caller is hidden once this
		// task has finished.
		if (showLoading)
			DialogFactory.getInstance().hideProgress();
		super.onPostExecute(result);
	}

	@Override
	protected WebEntity doInBackground(InputParam... params) {
		long t = System.currentTimeMillis();
		WebEntity result = null;

		try {
			InputParam param = params[0];

			// Created inside the try, so the finally block below still shuts the client down when
			// sending fails.
			httpclient = getClient();

			if (param.callType == InputParam.GET)
				result = sendGET(param);
			else if (param.callType == InputParam.POST)
				result = sendPOST(param);

		} catch (UnknownHostException e) {
			LogService.err("WEB-SERVER-ERROR", e.getMessage(), e);
			result = new WebEntity(1, "No internet connection!");
		} catch (SocketException e) {
			LogService.err("WEB-SERVER-ERROR", e.getMessage(), e);
			result = new WebEntity(1, "No network connection!");
		} catch (Throwable e) {
			LogService.err("WEB-SERVER-ERROR", e.getMessage(), e);
			result = new WebEntity(2, "Network connection error!");
		} finally {
			// Only the GET request is kept in a field for the abort step; the client shutdown
			// below releases the connections of both call types.
			if (httpget != null) {
				httpget.abort();
				httpget = null;
			}
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}
		if (result == null) {
			// a success status with no body, or a call type other than GET and POST
			result = new WebEntity(false);
		}

		return result;

	}

	/***
	 * Performs a http GET with some payload parameters.
	 * 
	 * @param param
	 * @return
	 * @throws Exception
	 */
	protected WebEntity sendGET(InputParam param) throws Exception {
		WebEntity result = null;
		String requestParams = "";
		
		// Names go in as they are and only values are URL-encoded. For example, a=1 and b=x y give
		// a=1&b=x+y once the trailing ampersand is cut.
		if (param.nameValuePairs != null) {
			for (NameValuePair nameValuePair : param.nameValuePairs) {
				requestParams += (nameValuePair.getName() + "=" + URLEncoder.encode(nameValuePair.getValue(), "UTF-8") + "&");
			}
			
			if (requestParams.endsWith("&")) {
				requestParams = requestParams.substring(0, requestParams.length() - 1).trim();
			}
		}
		// With no pairs the url simply ends in a question mark.
		httpget = new HttpGet(param.url + "?" + requestParams);

		LogService.log("WEB-SERVER-CLIENT GET : ", param.url + "?" + requestParams);
		// BasicScheme turns the credentials into an Authorization header; if it throws, the call
		// returns code 403 without sending, which onPostExecute routes to onUnauthorized.
		if (param.shouldUseBasicAuth) {
			// add authentication header
			UsernamePasswordCredentials mCredentials = new UsernamePasswordCredentials(param.username, param.password);
			try {
				Header header = new BasicScheme().authenticate(mCredentials, httpget);
				httpget.addHeader(header);
			} catch (AuthenticationException e) {
				result = new WebEntity(403, "Authentication exception.");
				return result;
			}
		}
		httpget.setHeader("Accept-Encoding", "gzip, deflate");
		httpget.setHeader("Cache-Control", "max-age=600");
		httpget.setHeader("Connection", "keep-alive");

		HttpResponse response;
		
		try {
			// UnknownHostException and other I/O failures during execution are caught here and
			// reported as code 1, not by the handlers in doInBackground.
			response = httpclient.execute(httpget);
		} catch (IOException e) {
			LogService.log(TAG, e.getMessage());
			result = new WebEntity(1, "No internet connection!");
			return result;
		}

		// The error entity takes the status code, and its message is the body read as text, or an
		// empty string if reading the body fails.
		if (response.getStatusLine().getStatusCode() >= 400) {
			String maybeThereIsSomeExtraMessageInBody = "";
			try {
				maybeThereIsSomeExtraMessageInBody = (String) getResponseStream(response, response.getEntity(), String.class);
			} catch (Exception e) {
				// don't care
			}
			result = new WebEntity(response.getStatusLine().getStatusCode(), maybeThereIsSomeExtraMessageInBody);
		} else {
			// A response with no entity leaves result null, which doInBackground turns into a
			// WebEntity(false) failure.
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity != null) {
				result = (WebEntity) getResponseStream(response, responseEntity, param.clazz);
				if (result != null) {
					result.success = true;
				} else {
					result = new WebEntity(false);
				}
			}
		}
		return result;
	}

	/***
	 * Performs a http POST with the value of the first payload parameter as JSON body
	 * 
	 * @param param
	 * @return
	 * @throws Exception
	 */
	protected WebEntity sendPOST(InputParam param) throws Exception {
		WebEntity result = null;
		// Stored in a field but not aborted in doInBackground; only the GET request is.
		httppost = new HttpPost(param.url);

		// Only the value of the first pair becomes the body and its name is not sent. For
		// invokeRead, the body is the JSON text of the cmd pair.
		if (param.nameValuePairs != null && !param.nameValuePairs.isEmpty()) {
			StringEntity se = new StringEntity(param.nameValuePairs.get(0).getValue(), "UTF-8");
			se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
			httppost.setEntity(se);
			LogService.log("sendPOST", "======params========" + param.nameValuePairs);
		}
		
		if (param.shouldUseBasicAuth) {
			// add authentication header
			UsernamePasswordCredentials mCredentials = new UsernamePasswordCredentials(param.username, param.password);
			try {
				Header header = new BasicScheme().authenticate(mCredentials, httppost);
				httppost.addHeader(header);
			} catch (AuthenticationException e) {
				result = new WebEntity(403, "Authentication exception.");
				return result;
			}
		}
		httppost.setHeader("Accept-Encoding", "gzip, deflate");
		httppost.setHeader("Content-Type", "application/json");
		LogService.log("WEB-SERVER-CLIENT POST : ", httppost.getURI().toString());

		HttpResponse response;

		try {
			response = httpclient.execute(httppost);
		} catch (IOException e) {
			LogService.log(TAG, e.getMessage());
			result = new WebEntity(1, "No internet connection");
			return result;
		}

		// Status codes of 400 or more are turned into the same error entity as in sendGET.
		if (response.getStatusLine().getStatusCode() >= 400) {
			String maybeThereIsSomeExtraMessageInBody = "";
			try {
				maybeThereIsSomeExtraMessageInBody = (String) getResponseStream(response, response.getEntity(), String.class);
			} catch (Exception e) {
				// don't care
				e.printStackTrace();
			}

			result = new WebEntity(response.getStatusLine().getStatusCode(), maybeThereIsSomeExtraMessageInBody);
		} else {
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity != null) {
				result = (WebEntity) getResponseStream(response, responseEntity, param.clazz);

				if (result != null) {
					result.success = true;
				} else {
					result = new WebEntity(false);
				}
			}
		}
		return result;
	}

	/***
	 * Returns a {@link String} if clazz is {@link String}, otherwise the JSON body parsed into an object of clazz.
	 * Gzip encoded bodies are unpacked first.
	 * 
	 * @return
	 * @throws Exception
	 */
	private static Object getResponseStream(HttpResponse response, HttpEntity responseEntity, Class clazz) throws Exception {
		InputStream is;
		Object result;
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		// The encoding is compared without regard to case, and only gzip is unpacked; any other
		// encoding is read as it arrives.
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			is = new GZIPInputStream(responseEntity.getContent());
		} else {
			is = responseEntity.getContent();
		}

		// String is chosen for error bodies and any other class goes through JsonUtil.
		if (clazz.equals(String.class))
			result = toString(is );
		else
			result = JsonUtil.jsonToObject(is, clazz);
		
		return result;
	}

	public static String toString(final InputStream instream) throws IOException, ParseException {
		// Bytes are decoded as ISO-8859-1 whatever the response headers say. The buffer starts at
		// the available() estimate, or at 4096 if that value is negative, and it grows as needed.
		String charset = "ISO-8859-1";
		int i = instream.available();
		if (i < 0) {
			i = 4096;
		}
		// The reader is read 1024 characters at a time until the end of the stream.
		Reader reader = new InputStreamReader(instream, charset);
		CharArrayBuffer buffer = new CharArrayBuffer(i);
		try {
			char[] tmp = new char[1024];
			int l;
			while ((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			// Closing the reader also closes the response stream, even if reading fails.
			reader.close();
		}
		LogService.log(TAG, "inputStream = " + buffer.toString());
		return buffer.toString();
	}
}
