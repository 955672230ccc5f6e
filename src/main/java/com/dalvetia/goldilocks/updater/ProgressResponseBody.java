package com.dalvetia.goldilocks.updater;

import java.io.IOException;

import okhttp3.ad;
import okhttp3.v;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ad {

    private BufferedSource bufferedSource;
    private final ad responseBody;
    private final ProgressListener progressListener;

    ProgressResponseBody(ad responseBody, ProgressListener progressListener) {

        this.responseBody = responseBody;
        this.progressListener = progressListener;
    }

    @Override
    public v a() {

        return responseBody.a();
    }

    @Override
    public long b() {

        return responseBody.b();
    }

    @Override
    public BufferedSource c() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(responseBody.c()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                progressListener.update(totalBytesRead, responseBody.b(), bytesRead == -1);
                return bytesRead;
            }
        };
    }
}
