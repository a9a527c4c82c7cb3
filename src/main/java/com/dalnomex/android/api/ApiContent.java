/*
 * Wraps another HttpContent, passing length, type and retry support straight through, but writes
 * the body via a PollingOutputStream. That stream asks the listener every 8192 bytes whether the
 * owning task is cancelled, and once it is, closes the real stream and silently drops every later
 * byte. The listener must be set before writeTo runs; without one the body is never interrupted.
 */
package com.dalnomex.android.api;

import com.google.api.client.http.HttpContent;

import java.io.IOException;
import java.io.OutputStream;

public class ApiContent implements HttpContent {
	
	private HttpContent mRealContent;
	private PollingOutputStreamListener mListener;
	
	public ApiContent(HttpContent realContent) {
		mRealContent = realContent;
	}
	
	public long getLength() throws IOException {
		return mRealContent.getLength();
	}

	public String getType() {
		return mRealContent.getType();
	}

	public boolean retrySupported() {
		return mRealContent.retrySupported();
	}

	public void writeTo(OutputStream outputStream) throws IOException {
		// Each call wraps the target in a new PollingOutputStream, so byte counters start from
		// zero for every write.
		mRealContent.writeTo(new PollingOutputStream(outputStream));
	}
	
	public void setPollingOutputStreamListener(PollingOutputStreamListener listener) {
		mListener = listener;
	}
	
	/** This is used to enforce the cancellation of an outgoing stream
	 * */
	public interface PollingOutputStreamListener {
		/** Should indicate whether the AsyncTask that should kick off the request
		 * has been cancelled or not.
		 */
		public boolean isCancelled();
	}
	
	public class PollingOutputStream extends OutputStream {
		
		/** We poll the cancelled flag every 8KB (8192 bytes) */
		private final int INTERNAL_BUFFER_SIZE = 8192;
		/**
		 * Byte count at the last cancellation check.
		 */
		private long mInterval = 0;
		private long mProgress = 0;
		private boolean mCancelled = false;

		private OutputStream mRealOutputStream; 
		
		public PollingOutputStream(OutputStream realOutputStream) {
			mRealOutputStream = realOutputStream;
		}
	
		@Override
		public void write(int oneByte) throws IOException {
			if (!mCancelled) {
				mProgress++;
				
				// With 8192 bytes between checks, the listener is consulted at byte 8192, then at
				// 16384, and so on.
				if (mProgress - mInterval >= INTERNAL_BUFFER_SIZE || mProgress == 0) {
					mInterval = mProgress;
					// Once true the flag stays set, so every later write is discarded without
					// reaching the real stream.
					mCancelled = (mListener != null && mListener.isCancelled());				
					if (mCancelled) {
						this.close();
						return;
					}				
				}
				mRealOutputStream.write(oneByte);
			}		
		}
		
		public void flush() throws IOException {
			mRealOutputStream.flush();
			super.flush();
		}
		
		public void close() throws IOException {
			mRealOutputStream.close();
			super.close();
		}
		
	}

}
