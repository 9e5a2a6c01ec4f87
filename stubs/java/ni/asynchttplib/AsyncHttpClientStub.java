// Stand-in for the Redfish client library, which cannot be had here: an asynchronous HTTPS client to one
// management controller, on java.net.http.HttpClient.
package ni.asynchttplib;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class AsyncHttpClientStub {

    private final String baseURL;
    private String authorization = "";
    private boolean verifyCert = true;
    private int soTimeout = 15;
    private int connTimeout = 15;
    private int retryCnt = 0;
    private HttpClient http;

    public AsyncHttpClientStub(String address, int port, boolean https) {
        baseURL = (https ? "https://" : "http://") + address + ":" + port;
    }

    public void setCredential(String user, String password) {
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public void setVerifyCert(boolean verifyCert) {
        this.verifyCert = verifyCert;
    }

    public void setSoTimeout(int seconds) {
        soTimeout = seconds;
    }

    public void setConnTimeout(int seconds) {
        connTimeout = seconds;
    }

    public void setRetryCnt(int retryCnt) {
        this.retryCnt = retryCnt;
    }

    /**
     * Sends one request; the future completes with the response, whatever its status, or with the I/O
     * error that remained after the retries.
     */
    CompletableFuture<HttpResponse<String>> send(String method, String uri, String body) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseURL + uri))
                    .timeout(Duration.ofSeconds(soTimeout))
                    .header("Authorization", authorization)
                    .header("Accept", "application/json");
            if (body == null) {
                request.method(method, HttpRequest.BodyPublishers.noBody());
            } else {
                request.header("Content-Type", "application/json")
                        .method(method, HttpRequest.BodyPublishers.ofString(body));
            }
            return send(client(), request.build(), retryCnt);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private CompletableFuture<HttpResponse<String>> send(HttpClient client, HttpRequest request, int retries) {
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .handle((response, e) -> {
                    Throwable cause = e instanceof CompletionException ? e.getCause() : e;
                    if (cause == null) {
                        return CompletableFuture.completedFuture(response);
                    }
                    if (retries > 0 && cause instanceof IOException) {
                        return send(client, request, retries - 1);
                    }
                    return CompletableFuture.<HttpResponse<String>>failedFuture(cause);
                })
                .thenCompose(future -> future);
    }

    private synchronized HttpClient client() throws Exception {
        if (http == null) {
            SSLContext ssl;
            if (verifyCert) {
                ssl = SSLContext.getDefault();
            } else {
                ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new TrustManager[] { new TrustAll() }, null);
            }
            http = HttpClient.newBuilder()
                    .sslContext(ssl)
                    .connectTimeout(Duration.ofSeconds(connTimeout))
                    .build();
        }
        return http;
    }

    /**
     * Accepts any certificate and host name, for controllers with self-signed certificates.
     */
    private static class TrustAll extends X509ExtendedTrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
