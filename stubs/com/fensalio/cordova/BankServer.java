/*
 * Stand-in for the bank's server (mobile.bank.example), which can't be had: an okhttp MockWebServer
 * on loopback that HttpRequest's client is pointed at, as a hosts entry would. A request without
 * a session cookie opens a session; one with a known session cookie gets back what it sent; an
 * unknown cookie is refused with 403.
 */
package com.fensalio.cordova;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class BankServer extends Dispatcher {
    public static final String HOST = "mobile.bank.example";
    static final String COOKIE = "JSESSIONID";

    public final MockWebServer mServer = new MockWebServer();
    private final Set<String> mSessions = ConcurrentHashMap.newKeySet();

    /** Starts the server and sends HttpRequest's calls to the bank's host here. */
    public BankServer start() throws IOException {
        mServer.setDispatcher(this);
        mServer.start();
        HttpRequest.mClient = HttpRequest.getClient().newBuilder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                if (request.url().host().equals(HOST)) {
                    HttpUrl url = request.url().newBuilder().scheme("http")
                            .host(mServer.getHostName()).port(mServer.getPort()).build();
                    request = request.newBuilder().url(url).build();
                }
                return chain.proceed(request);
            }
        }).build();
        return this;
    }

    public void stop() throws IOException {
        HttpRequest.mClient = null;
        mServer.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String cookie = request.getHeader("Cookie");
        MockResponse response = new MockResponse().setBody(echo(request));
        if (cookie == null) {
            String id = UUID.randomUUID().toString();
            mSessions.add(id);
            return response.addHeader("Set-Cookie", COOKIE + "=" + id + "; Path=/; HttpOnly");
        }
        if (!cookie.startsWith(COOKIE + "=") || !mSessions.contains(cookie.substring(COOKIE.length() + 1))) {
            return new MockResponse().setResponseCode(403);
        }
        return response;
    }

    /**
     * A form's fields a line each; for an upload its content type, header fields, the parts of a
     * multipart form (their Content-Disposition) and byte count.
     */
    static String echo(RecordedRequest request) {
        StringBuilder result = new StringBuilder();
        String type = request.getHeader("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (String field : request.getBody().readUtf8().split("&")) {
                result.append(URLDecoder.decode(field)).append('\n');
            }
            return result.toString();
        }
        result.append("type=").append(type).append('\n');
        for (String name : request.getHeaders().names()) {
            result.append(name).append(": ").append(request.getHeader(name)).append('\n');
        }
        if (type != null && type.startsWith("multipart/")) {
            for (String line : request.getBody().clone().readUtf8().split("\r\n")) {
                if (line.startsWith("Content-Disposition: ")) {
                    result.append(line.substring("Content-Disposition: ".length())).append('\n');
                }
            }
        }
        return result.append("bytes=").append(request.getBodySize()).append('\n').toString();
    }
}
