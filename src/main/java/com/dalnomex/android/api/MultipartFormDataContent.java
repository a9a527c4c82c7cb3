/*
 * Writes a multipart/form-data request body for the Google HTTP client from a collection of parts,
 * each carrying either a string or a byte array. getLength and writeTo walk the parts in the same
 * order, and each must count exactly the bytes the other writes, because the length is reported
 * separately from the stream. Byte-array bodies pass through a wrapping stream that counts bytes
 * as they are written and reports the upload percentage to an optional listener.
 */
package com.dalnomex.android.api;

import com.google.api.client.http.HttpContent;
import com.google.api.client.repackaged.com.google.common.base.Preconditions;
import com.dalnomex.android.LkLog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

public final class MultipartFormDataContent implements HttpContent
{
    private String mBoundary;
    /**
     * These fixed pieces use the platform default charset, as do the strings encoded in getLength
     * and writeTo, so the two counts agree.
     */
    private static final byte[] CR_LF = "\r\n".getBytes();
    private static final byte[] CONTENT_TYPE = "Content-Type: ".getBytes();
    private static final byte[] CONTENT_DISPOSITION = "Content-Disposition: form-data".getBytes();
    private static final byte[] TWO_DASHES = "--".getBytes();
    private Collection<PartialHttpContent> parts = new ArrayList<PartialHttpContent>();
    private MonitoredOutputStream.OnProgressReportListener mProgressReportListener;

    public static class MonitoredOutputStream extends OutputStream {
        /**
         * A report fires each time another 8192 bytes have been written; monitoring stops once no
         * more than 200 bytes remain, and 100 is reported at that point.
         */
        private static int REPORTING_INTERVAL = 8192;
        private static int COMPLETION_THRESHOLD = 200;

        private OutputStream mOs;
        private int mTotalBytes = 0;
        private long mProgress = 0;
        private long mReportedProgress = 0;
        private boolean mMonitorProgress = false;
        private boolean mCancelled;
        private boolean mStreamClosed;

        private OnProgressReportListener mProgressReportListener;

        public interface OnProgressReportListener {
            void onReport(int progress);
        }

        public MonitoredOutputStream(OutputStream os) {
            super();
            mOs = os;
        }

        /**
         * OutputStream.write(byte[]) sends every byte through here, so progress counts single
         * bytes. For a 20000-byte file the reports are 41 at 8192 bytes and 82 at 16384, then 100
         * at 19800 when 200 remain; a file of 201 bytes or less reports 100 on its first byte.
         */
        @Override
        public void write(int b) throws IOException {
            mOs.write(b);
            if (mMonitorProgress) {
                ++mProgress;

                if (mProgress >= mReportedProgress + REPORTING_INTERVAL) {
                    mReportedProgress = mProgress;
                    LkLog.d("Upload Progress", String.format("%d of %d bytes", mReportedProgress, mTotalBytes));

                    if (mProgressReportListener != null) {
                        mProgressReportListener.onReport(Math.round(((float) mReportedProgress / mTotalBytes) * 100));
                    }
                }

                if (mTotalBytes - mProgress <= COMPLETION_THRESHOLD) {
                    mReportedProgress = mTotalBytes;
                    mMonitorProgress = false;
                    LkLog.d("Upload Progress", String.format("%d of %d bytes. Completed.", mReportedProgress, mTotalBytes));

                    if (mProgressReportListener != null) {
                        mProgressReportListener.onReport(100);
                    }
                }
            }
        }

        @Override
        public void flush() throws IOException {
            mOs.flush();
            super.flush();
        }

        @Override
        public void close() throws IOException {
            mOs.close();
            super.close();
        }

        /**
         * Enables counting only for this one array, then resets every counter so that headers and
         * boundaries written around it are never counted.
         */
        public void writeMonitored(byte[] b) throws IOException {
            if (b != null)
                mTotalBytes = b.length;

            mMonitorProgress = true;

            write(b);

            mMonitorProgress = false;

            mTotalBytes = 0;
            mProgress = 0;
            mReportedProgress = 0;
        }

        public void setOnProgressReportListener(OnProgressReportListener listener) {
            mProgressReportListener = listener;
        }
    }

    /**
     * Keeps the caller's collection itself, so later changes to it change the body.
     */
    public MultipartFormDataContent(Collection<PartialHttpContent> parts) {
        mBoundary = "END_OF_PART";
        this.parts = parts;
    }

    @Override
    public long getLength() {
        // For boundary END_OF_PART and one part named a with content hi and no content type: 2+11
        // for the opening, 2+30+10+2+2+2+2+2+11 = 63 for the part, then 2 for the close, 78 bytes
        // in all.
        long totalBytes = 0;
        byte[] boundaryBytes = mBoundary.getBytes();

        totalBytes += TWO_DASHES.length;
        totalBytes += boundaryBytes.length;

        for (PartialHttpContent content : parts) {
            String contentType = content.getContentType();

            totalBytes += CR_LF.length;

            totalBytes += CONTENT_DISPOSITION.length;

            if (content.getName() != null) {
                totalBytes += String.format("; name=\"%s\"", content.getName()).getBytes().length;
            }

            if (content.getFilename() != null) {
                totalBytes += String.format("; filename=\"%s\"", content.getFilename()).getBytes().length;
            }

            totalBytes += CR_LF.length;

            // Types starting with text/ or application/ get no Content-Type line; this test must
            // stay identical to the one in writeTo.
            if (contentType != null && !contentType.startsWith("text/") && !contentType.startsWith("application/")) {
                totalBytes += contentType.getBytes().length;
                totalBytes += CONTENT_TYPE.length;
                totalBytes += CR_LF.length;
            }

            totalBytes += CR_LF.length;

            // File data takes priority over string content, as in writeTo.
            if (content.getFiledata() != null) {
                totalBytes += content.getFiledata().length;
            } else {
                totalBytes += content.getContent().getBytes().length;
            }

            totalBytes += CR_LF.length;
            totalBytes += TWO_DASHES.length;
            totalBytes += boundaryBytes.length;
        }
        totalBytes += TWO_DASHES.length;

        return totalBytes;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        byte[] boundaryBytes = mBoundary.getBytes();

        // A new wrapper is made on every call, and it takes the listener as it is now, so the
        // listener must be set before writing starts.
        MonitoredOutputStream out = new MonitoredOutputStream(outputStream);
        out.setOnProgressReportListener(mProgressReportListener);

        out.write(TWO_DASHES);
        out.write(boundaryBytes);

        for (PartialHttpContent part : parts) {
            String contentType = part.getContentType();

            out.write(CR_LF);

            out.write(CONTENT_DISPOSITION);

            if (part.getName() != null) {
                out.write(String.format("; name=\"%s\"", part.getName()).getBytes());
            }

            if (part.getFilename() != null) {
                out.write(String.format("; filename=\"%s\"", part.getFilename()).getBytes());
            }

            out.write(CR_LF);

            if (contentType != null && !contentType.startsWith("text/") && !contentType.startsWith("application/")) {
                byte[] contentTypeBytes = contentType.getBytes();

                out.write(CONTENT_TYPE);
                out.write(contentTypeBytes);
                out.write(CR_LF);
            }

            out.write(CR_LF);

            if (part.getFiledata() != null) {
                out.writeMonitored(part.getFiledata());
            } else {
                // String content bypasses writeMonitored, so it produces no progress reports.
                out.write(part.getContent().getBytes());
            }

            out.write(CR_LF);
            out.write(TWO_DASHES);
            out.write(boundaryBytes);
        }

        // The last boundary is closed by two dashes with no trailing CRLF, matching the final two
        // bytes counted in getLength.
        out.write(TWO_DASHES);
        out.flush();
    }

    public String getEncoding() {
        return null;
    }

    @Override
    public String getType() {
        // The boundary appears quoted in the header, and the same bytes separate the parts in
        // writeTo.
        return "multipart/form-data; boundary=\"" + getBoundary() + "\"";
    }

    @Override
    public boolean retrySupported() {
        // Tells the HTTP client that this body cannot be resent on a retry.
        return false;
    }

    /**
     * Returns the boundary string to use.
     * <p>
     * Default value is {@code END_OF_PART}.
     * </p>
     */
    public String getBoundary() {
        return mBoundary;
    }

    /**
     * Sets the boundary string to use.
     * <p>
     * Default value is {@code END_OF_PART}.
     * </p>
     */
    public MultipartFormDataContent setBoundary(String boundary) {
        this.mBoundary = Preconditions.checkNotNull(boundary);
        return this;
    }

    /**
     * Returns the HTTP content parts.
     */
    public Collection<PartialHttpContent> getParts() {
        return parts;
    }

    /**
     * Sets the HTTP content parts.
     */
    public MultipartFormDataContent setParts(Collection<PartialHttpContent> parts) {
        this.parts = Preconditions.checkNotNull(parts);
        return this;
    }

    public void setOnProgressReportListener(MonitoredOutputStream.OnProgressReportListener listener) {
        mProgressReportListener = listener;
    }
}
