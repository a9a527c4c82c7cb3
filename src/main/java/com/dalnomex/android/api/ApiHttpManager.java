/*
 * Static entry point that runs ApiRequests on AsyncTasks and hands results back to
 * ResponseListener callbacks. sendAPIRequest checks connectivity, registers a GetDataTask with the
 * ApiTaskManager under a tag or the callback's context, and executes it; offline it notifies the
 * callback and the application's error listener instead. The task may first deliver a cached
 * response, then, if the cache is stale or absent, sends the request through execRequest with the
 * stored OAuth2 token, parses the body into the request's output class and publishes the payload.
 * Every result reaches the callback through publishProgress, so callbacks run on the UI thread,
 * and a 401 is routed to the global listener unless the callback opts out. The access token lives
 * in a static field backed by Cache.
 */
package com.dalnomex.android.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.google.api.client.http.ExponentialBackOffPolicy;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.dalnomex.android.LkApplication;
import com.dalnomex.android.LkEvents;
import com.dalnomex.android.LkLog;
import com.dalnomex.android.api.models.LkError;
import com.dalnomex.android.api.models.MultiPartContents;
import com.dalnomex.android.api.models.responses.BaseResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles HTTP API transactions
 */
public class ApiHttpManager {
	
	private static final String TAG = "APIHttpManager";
	/**
	 * Loaded lazily from the "AccessToken" cache entry on first read.
	 */
	private static String sAccessToken;
	private static final NetHttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	private static final JsonFactory JSON_FACTORY = new GsonFactory();
	private static HttpRequestFactory sRequestFactory;
	private static StringBuilder mHttpLog;
	private static ApiTaskManager sTaskManager;

	
	public static String getAccessToken() {
		if (sAccessToken == null) {
			Cache.CacheItem atCache = Cache.get(LkApplication.get(), "AccessToken");
			if (atCache != null) {
				sAccessToken = atCache.getValue();
			}			
		}
		return sAccessToken;
	}
	
	/**
	 * A null or blank token drops the in-memory value and is written to the cache as it is.
	 */
	public static void setAccessToken(String accessToken) {
		sAccessToken = (accessToken != null && !accessToken.trim().isEmpty()) ? accessToken : null;
		
		Cache.put(LkApplication.get(), "AccessToken", accessToken);
	}
	
	public static ApiTaskManager getTaskManager() {
		if (sTaskManager == null) {
			sTaskManager = new ApiTaskManager();
		}		
		return sTaskManager;
	}
	
	public static boolean isConnectionAvailable() {
		// A missing ConnectivityManager counts as connected; otherwise an active, connected
		// network is required.
		return (getConnectivityManager() == null || (getConnectivityManager().getActiveNetworkInfo() != null && getConnectivityManager().getActiveNetworkInfo().isConnected()));
	}	
	
	public static <I, O> void sendAPIRequest(ApiRequest<I, O> req) {
		sendAPIRequest(req, null, true);
	}
	
	/**
	 * With a tag and allowConcurrentRequests false, earlier tasks under that tag are cancelled
	 * first; without a tag the task is grouped under the callback's data context, and with neither
	 * it is not tracked.
	 */
	public static <I, O> void sendAPIRequest(ApiRequest<I, O> req, Object tag, boolean allowConcurrentRequests) {
		if (isConnectionAvailable()) {
			try {
				// Breadcrumb failures are swallowed so logging can never stop the request.
				LkEvents.log("API Call", req.getMethod() + " " + req.getUrl().build(), LkEvents.BREADCRUMB);
			} catch (Exception e) {}
			GetDataTask<I,O> task = new GetDataTask<I,O>(req);
			if (tag != null) {
				if (!allowConcurrentRequests) {
					getTaskManager().cancelTasks(tag);
				}			
				getTaskManager().addTask(tag, task);
			} else  if (req.getCallback() != null) {
				getTaskManager().addTask(req.getCallback().getDataContext(), task);
			}
			task.execute(req);
		} else if (req != null && req.getCallback() != null) {
			try {
				req.getCallback().onNoResponse();					
				LkApplication.get().getGEL().onNoNetworkConnectionError(req.getCallback().getDataContext());
			} catch (Exception e) {}
		}
	}
	
	public static class GetDataTask<I, O> extends AsyncTask<ApiRequest<I,O>, ResponseListener<O>, Void> {
		
		/**
		 * Kept so onCancelled can notify the callback after cancellation.
		 */
		private ResponseListener<O> mCallback;

		public GetDataTask(ApiRequest<I,O> req) {
			mCallback = req.getCallback();
		}

		@Override
		protected Void doInBackground(ApiRequest<I,O>... reqs) {
			final ApiRequest<I,O> req = reqs[0];
			ApiResponse<O> apiRes = new ApiResponse<O>();	
			String responseText = null;		
			HttpResponse response = null;
			ApiContent apiContent = null;
			// An expiration of -1 minutes turns off reading from the cache.
			boolean useCache = (req.getCacheExpirationInMinutes() != -1L);
			boolean makeWebRequest = true;
						
			if (req.getDelay() > 0) {
				try {
					Thread.sleep(req.getDelay());
				} catch (InterruptedException e) { }
			}
			
			if (useCache) {
				// Cache key is the HTTP method followed by the relative URL, the same key used
				// when storing responses.
				String key = req.getMethod() + req.getUrl().buildRelativeUrl();
				Cache.CacheItem cachedData = Cache.get(LkApplication.get(), key);

				if (cachedData != null) {
					apiRes.setData(parseToClass(cachedData.getValue(), req.getOutputClass()));
					apiRes.setRawText(cachedData.getValue());
					apiRes.setTimestamp(cachedData.getTimestamp());
					
					long currentTime = new Date().getTime();
					// Fresh while now is before timestamp plus expiration; with 5 minutes, data
					// stored at time T is served without a request until T + 300000 ms.
					if (currentTime < cachedData.getTimestamp().getTime() + (req.getCacheExpirationInMinutes() * 60l * 1000l)) {
						// Cached data is fresh enough, don't bother checking server
						makeWebRequest = false;
					} else {
						// Cached data is stale, let's check with server
						apiRes.setIntermediateResponse(true);
					}

					// Return intermediate response
					if (req.getCallback() != null) {
						// The cached payload is delivered first; its intermediate flag tells the
						// listener whether a network result will follow.
						req.getCallback().setPayload(apiRes);
						publishProgress(req.getCallback());										
					}
				} 				
			}
			
			if (makeWebRequest) {
				// A new response object keeps cached data out of the network result.
				apiRes = new ApiResponse<O>();
				apiRes.setIntermediateResponse(false);

				// Get request content
				HttpContent content;
				if (req.isMultipart()) {
					content = getMultipartRelatedContent((MultiPartContents.MultiPartBase)req.getInput());
					// Upload progress is published in progress-report mode, which makes
					// onProgressUpdate call onReportProgress instead of onDataUpdate.
					if (content != null && req.getCallback() != null) {
						((MultipartFormDataContent)content).setOnProgressReportListener(new MultipartFormDataContent.MonitoredOutputStream.OnProgressReportListener() {							
							@Override
							public void onReport(int progressPercentage) {
								req.getCallback().setProgress(progressPercentage);
								req.getCallback().setProgressReportMode(true);
								publishProgress(req.getCallback());
							}
						});
					}
				} else {
					content = getJsonHttpContent(req.getInput());
				}

				// Make request
				if (content != null) {
					// When no content could be built, apiContent stays null and the request is
					// sent without a body.
					apiContent = new ApiContent(content);
					apiContent.setPollingOutputStreamListener(new ApiContent.PollingOutputStreamListener () {
						@Override
						public boolean isCancelled() {
							// Ties the body stream's polling to this task's cancellation.
							return GetDataTask.this.isCancelled();
						}					
					});
				}
				try {
					response = ApiHttpManager.execRequest(req.getUrl(), req.getMethod(), apiContent);
				} catch (IOException ioe) {					
					// Bubble up exception to data payload
					apiRes.setEx(ioe);
				}

				// After cancellation the connection is dropped; the callback published here is
				// skipped by onProgressUpdate because the task is cancelled.
				if (this.isCancelled()) {
					LkLog.d(TAG, "Cancelled HTTP request successfully. Stream should be closed.");
					if (response != null) {
						try {
							response.disconnect();
						} catch (IOException e) { }
					}
					publishProgress(req.getCallback());
				} else {
					// Download the response content to a string
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					if (response != null) {
						try {
							response.download(os);
							responseText = os.toString();
						} catch (IOException e) {
							if (req != null && req.getCallback() != null) {
								req.getCallback().setProgressReportMode(false);			
							}
							apiRes.setEx(e);
						}
					}

					// Responses are cached and parsed only when neither execution nor download
					// failed.
					if (apiRes.getEx() == null) {
						// Cache response text, if caching is enabled
						if (req.getCacheResponse()) {
							String key = req.getMethod() + req.getUrl().buildRelativeUrl();
							Cache.put(LkApplication.get(), key, responseText);
						}

						// Build data payload
						apiRes.setData(parseToClass(responseText, req.getOutputClass()));

					} else {
						// For HTTP errors other than 401, the text from the first '{' in the
						// exception message is parsed as the output class, so the callback still
						// receives server error details; 401 is left to the global handler.
						if (apiRes.getHttpEx() != null && apiRes.getHttpEx().getStatusCode() != 401) {
							String error = apiRes.getEx().getMessage();
							int jsonStart = error.indexOf("{");
							if (jsonStart > -1) {
								String errorJson = error.substring(jsonStart);
								O base = parseToClass(errorJson, req.getOutputClass());

								if (base instanceof BaseResponse) {
									BaseResponse baseResponse = (BaseResponse)base;
									if (baseResponse.getError() == null) {
										baseResponse.setError(new LkError());
									}
									// The same JSON is also attached to the error as a JSONObject
									// so individual fields can be queried.
									JSONTokener tokener = new JSONTokener(errorJson);
									if (tokener.more()) {
										JSONObject jsonObj = null;
										try {
											jsonObj = (JSONObject)tokener.nextValue();
										} catch (JSONException e) { }

										if (jsonObj != null) {
											baseResponse.getError().setQueryableData(jsonObj);
										}
									}
								}

								if (base != null) {
									apiRes.setData(base);											
								}
							}
						}
					}

					// Set the raw text on the model
					apiRes.setRawText(responseText);

					// Set the time stamp on the model
					apiRes.setTimestamp(new Timestamp(new Date().getTime()));

					if (req.getCallback() != null) {
						req.getCallback().setPayload(apiRes);
						// Progress mode is switched off so onProgressUpdate takes the data path.
						req.getCallback().setProgressReportMode(false);				
						publishProgress(req.getCallback());							
					}
				}
			}
			// Results are delivered through onProgressUpdate, not onPostExecute.
			return null;			
		}
		
		@Override
		public void onCancelled() {
			if (mCallback != null) {
				try {
					mCallback.onCancel();
				} catch(Exception e) {
					LkLog.e("SILENT FAIL", "Error canceling: " + e.getMessage(), e);
				}
			}
		}

		@Override
		protected void onProgressUpdate(ResponseListener<O>... callbacks) {			
			int length = callbacks.length;
			try {
				// Only the first callback is used, and nothing is delivered once the task is
				// cancelled.
				if (length > 0 && !this.isCancelled()) {
					if (callbacks[0].isProgressReportModeEnabled()) {
						callbacks[0].onReportProgress(callbacks[0].getProgress());
					} else {
						ApiResponse<O> res = callbacks[0].getPayload();

						// If we get an unauthorized exception, notify the global error listener
						if (!(res.getHttpEx() != null && res.getHttpEx().getStatusCode() == 401 && callbacks[0].getGlobalUnauthErrorUsage())) {
							callbacks[0].onDataUpdate(res);
						} else {
							if (LkApplication.get().getGEL() != null) {
								LkApplication.get().getGEL().onUnauthorizedAccessToken();
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception thrown by a callback is logged here so it does not escape onto the
				// UI thread.
				LkLog.e("SILENT FAIL", "This would have caused a catastrophic failure, but it didn't because Java loves you.", e);
			}
		}
	}
	
	private static HttpResponse execRequest(ApiUrl url, String method, HttpContent content) throws IOException {
		HttpResponse response;
				
		try {
			// Each request gets 90 second connect and read timeouts, exponential back-off, and an
			// "OAuth2 <token>" Authorization header when a token is present.
			HttpRequest request = getRequestFactory().buildRequest(method.toString(), url, content);			
			request.setConnectTimeout(90000);
			request.setReadTimeout(90000);
			request.setBackOffPolicy(new ExponentialBackOffPolicy());
			if (getAccessToken() != null) {
				request
				.getHeaders()
				.setAuthorization("OAuth2 " + getAccessToken());
			}		
			response = request.execute();
		} catch (IOException ioe) {
			// IOExceptions are rethrown so the task records them on the payload; other exceptions
			// yield a null response.
			LkLog.e(TAG, "Connection error: " + ioe.getMessage(), ioe);
			throw ioe;
		} catch (Exception e) {
			LkLog.e(TAG, "Error: " + e.getMessage(), e);
			response = null;
		}
		return response;
	}
	
	private static ConnectivityManager getConnectivityManager() {
		return ((ConnectivityManager)LkApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE));
	}
	
	private static HttpRequestFactory getRequestFactory() {
		if (sRequestFactory == null) {
			// Built once; every request it creates parses responses with the shared JSON factory.
			sRequestFactory = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
				@Override
				public void initialize(HttpRequest request) {
					request.setParser(new JsonObjectParser(JSON_FACTORY));
				}
		    });
			Logger.getLogger(HttpTransport.class.getName()).setLevel(Level.CONFIG);
		}		
		return sRequestFactory;
	}
	
	private static <I> JsonHttpContent getJsonHttpContent(I input) {
		JsonHttpContent content = null;
		try {
			// Serialization failures leave the content null, so the request goes out without a
			// body.
			content = new JsonHttpContent(JSON_FACTORY, input);
		} catch (Exception e) { }
		return content;
	}
	
	private static MultipartFormDataContent getMultipartRelatedContent(MultiPartContents.MultiPartBase input) {
		MultipartFormDataContent content;
		try {
			ArrayList<PartialHttpContent> contents = input.getPartialContents();
			
			// A null or empty part list produces no content.
			if (contents != null && contents.size() > 0) {
				content = new MultipartFormDataContent(contents);	
			} else {
				LkLog.d("APIConnection", "Multipart content was empty. Nothing was sent.");
				content = null;
			}			
		} catch (Exception e) {
			try {
				LkLog.e("APIConnection", "Multipart content error: " + e.getMessage(), e);				
			} catch (Exception e2) { }
			content = null;
		}		
		return content;
	}
	
	/**
	 * Returns null for null input or any parse failure, logging the error; the string is encoded
	 * and decoded with the platform default charset.
	 */
	public static <T> T parseToClass(String response, Class<T> pojoClass) {
		T pojo;
		JsonObjectParser parser = new JsonObjectParser(JSON_FACTORY);
		if (response == null) {
			pojo = null;
		} else {
			try {
				pojo = parser.parseAndClose(new ByteArrayInputStream(response.getBytes()), Charset.defaultCharset(), pojoClass);
			}  catch (IOException ioe) {
				LkLog.e(TAG, "Parsing error: " + ioe.getMessage(), ioe);
				pojo = null;
			} catch (Exception e) {
				LkLog.e(TAG, "Error while parsing: " + e.getMessage(), e);
				pojo = null;
			}			
		}		
		return pojo;
	}
	
	/**
	 * Used as a generic return value from data requests to indicate successful data retrieval or to indicate error messages from the request
	 */
	public static class ResponseListener<O> {
		
		/**
		 * Most recent response handed to the callback, replaced for the cached and again for the
		 * network result.
		 */
		private ApiResponse<O> mPayload;
		/**
		 * Defaults to true, so 401 responses go to the global listener unless turned off.
		 */
		private boolean mGlobalUnauthErrorUsage = true;
		/**
		 * Upload progress as a percentage, read by onProgressUpdate in progress-report mode.
		 */
		private int mProgress = 0;
		private boolean mReportProgress = false;
		private Context mDataCtx;
		
		public ResponseListener(Context ctx) {
			mDataCtx = ctx;
		}

		public void setProgress(int progress) {
			mProgress = progress;
		}

		public int getProgress() {
			return mProgress;
		}

		public void setProgressReportMode(boolean enabled) {
			mReportProgress = enabled;
		}

		public boolean isProgressReportModeEnabled() {
			return mReportProgress;
		}
		
		public ApiResponse<O> getPayload() {
			return mPayload;
		}
		
		public Context getDataContext() { 
			return mDataCtx; 
		}
		
		public void setPayload(ApiResponse<O> payload) {
			mPayload = payload;
		}
		
		public boolean getGlobalUnauthErrorUsage() {
			return mGlobalUnauthErrorUsage; 
		}
		
		public void setGlobalUnauthErrorUsage(boolean useError) {
			mGlobalUnauthErrorUsage = useError; 
		}
		
		/** Called when there is no data connection; forwarded to the data
		 *  context if it is a NoResponseListener.
		 */
		public void onNoResponse() { 
			if (mDataCtx instanceof NoResponseListener) {
				((NoResponseListener)mDataCtx).onNoResponse();
			}
		}

		/**
		 * This function is to be overriden and called whenever the data model updates
		 * @param response - the payload with the updated data model
		 */
		public void onDataUpdate(ApiResponse<O> response) { }

		/**
		 * Overridable hook for upload progress; does nothing by default.
		 */
		public void onReportProgress(int progress) { }
		
		/**
		 * Overridable hook called from onCancelled; does nothing by default.
		 */
		public void onCancel() {}
		
	}
	
	/** Generic interface to be implemented by activities and fragments that listen
	 * for data-related errors
	 *
	 */
	public interface GlobalErrorListener {
		public void onNoNetworkConnectionError(Context context);
		public void onUnauthorizedAccessToken();
	}
	
	public interface NoResponseListener {
		public void onNoResponse();
	}
}
