/*
 * Wraps an OkHttp response body so that every read passes through a counting source. The first
 * call to source() builds the wrapper, and later calls reuse it. Each read adds to a running byte
 * total, stamps firstByteTime on the first read that returns data, and reports progress to the
 * listener. Content type and length come straight from the wrapped body.
 */
package com.obrazo.sdk.networking.beans.response;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response body to record the wall-clock time (ms) at which its first byte was read and
 * to report the progress of the read to an optional listener.
 */
public class ProgressResponseBody extends ResponseBody {

    public interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    private final ResponseBody delegate;
    private final ProgressListener listener;
    /**
     * Built lazily by source() and reused, so the running total and the first-byte time belong to
     * one stream.
     */
    private BufferedSource source;
    /**
     * Stays 0 until a read returns data, then holds the wall-clock time in ms; it is never changed
     * after that.
     */
    public long firstByteTime;

    public ProgressResponseBody(ResponseBody delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        return delegate.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Building the wrapper only once keeps totalBytesRead from restarting and avoids wrapping
        // the delegate's source twice.
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(delegate.source()) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    if (bytesRead > 0 && firstByteTime == 0) firstByteTime = System.currentTimeMillis();
                    // A return of -1 marks the end of the stream and adds nothing, so the total is
                    // the sum of the bytes actually read.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // done is true only on the read that returns -1. contentLength is passed on as
                    // the delegate reports it, and OkHttp reports -1 when the length is unknown.
                    if (listener != null) listener.update(totalBytesRead, contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            });
        }
        return source;
    }
}
