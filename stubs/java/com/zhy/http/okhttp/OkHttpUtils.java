/*
 * Stand-in for com.zhy:okhttputils, which no registry here serves: only the members this app calls,
 * written from its callers, handing the work on to OkHttp. Callbacks arrive on the main thread.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Collects a request in a Builder, turns it into an OkHttp Request at build(), and runs it through
 * RequestCall on a copy of one shared client, posting callbacks to the main looper.
 */
public class OkHttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static Builder get() {
        return new Builder(false);
    }

    public static Builder post() {
        return new Builder(true);
    }

    public static class Builder {
        private final boolean post;
        private String url;
        private final Map<String, String> params = new LinkedHashMap<>();
        private final Headers.Builder headers = new Headers.Builder();
        private final List<Object[]> files = new ArrayList<>();

        Builder(boolean post) {
            this.post = post;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder params(Map<String, String> params) {
            if (params != null) this.params.putAll(params);
            return this;
        }

        public Builder addHeader(String name, String value) {
            // Headers are appended here, so a repeated name is sent twice; the library keeps them
            // in a map, where a later value replaces the earlier one.
            headers.add(name.trim(), value == null ? "" : value.trim());
            return this;
        }

        public Builder addFile(String name, String filename, File file) {
            files.add(new Object[]{name, filename, file});
            return this;
        }

        public RequestCall build() {
            Request.Builder request = new Request.Builder().headers(headers.build());
            if (!post) {
                HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
                for (Map.Entry<String, String> e : params.entrySet()) query.addQueryParameter(e.getKey(), e.getValue());
                return new RequestCall(request.url(query.build()).get().build());
            }
            RequestBody body;
            if (files.isEmpty()) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> e : params.entrySet()) form.add(e.getKey(), String.valueOf(e.getValue()));
                body = form.build();
            } else {
                MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (Map.Entry<String, String> e : params.entrySet()) multipart.addFormDataPart(e.getKey(), String.valueOf(e.getValue()));
                for (Object[] f : files) {
                    multipart.addFormDataPart((String) f[0], (String) f[1],
                            RequestBody.create((File) f[2], MediaType.parse("application/octet-stream")));
                }
                body = multipart.build();
            }
            return new RequestCall(request.url(url).post(body).build());
        }
    }

    public static class RequestCall {
        private final Request request;
        private long connTimeOut, readTimeOut;

        RequestCall(Request request) {
            this.request = request;
        }

        public RequestCall connTimeOut(long ms) {
            connTimeOut = ms;
            return this;
        }

        public RequestCall readTimeOut(long ms) {
            readTimeOut = ms;
            return this;
        }

        private Call call() {
            OkHttpClient.Builder client = CLIENT.newBuilder();
            if (connTimeOut > 0) client.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
            if (readTimeOut > 0) client.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
            return client.build().newCall(request);
        }

        /** Runs the request on the calling thread. */
        public Response execute() throws IOException {
            return call().execute();
        }

        /** Runs the request in the background; a status other than 2xx is an error. */
        public void execute(final StringCallback callback) {
            call().enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MAIN.post(() -> callback.onError(call, e, 0));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response r = response) {
                        if (!r.isSuccessful()) {
                            IOException e = new IOException("request failed , reponse's code is : " + r.code());
                            MAIN.post(() -> callback.onError(call, e, 0));
                            return;
                        }
                        String text = r.body().string();
                        MAIN.post(() -> callback.onResponse(text, 0));
                    } catch (IOException e) {
                        MAIN.post(() -> callback.onError(call, e, 0));
                    }
                }
            });
        }
    }
}
