/*
 * Plain stand-in for the Cognito Identity sign-in service that the AWS SDK's AWSMobileClient asks for
 * guest credentials (res/raw/awsconfiguration.json): GetId gives each caller a new identity id and
 * GetCredentialsForIdentity answers with the local S3 server's keys (S3Server) and a session token, an
 * hour long. The SDK talks to it over HTTPS only, so it listens with TLS on 127.0.0.1:8091, with the key
 * that the build makes (target/local-tls.p12); the SDK finds it through its regions override file
 * (stubs/server/regions.xml) and trusts that key through the JVM's trust store settings (see the pom).
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CognitoServer {

    static final String KEY_STORE = System.getProperty("rcn.tls.keystore", "target/local-tls.p12");
    static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    private static HttpsServer server;

    private CognitoServer() {
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        SSLContext tls;
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEY_STORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEY_STORE_PASSWORD);
            tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            // The JDK's TLS reads its curves once per JVM, from the first provider that has them: an engine
            // made now does so before a Robolectric test's Conscrypt provider, which lacks some, comes first.
            tls.createSSLEngine();
        } catch (GeneralSecurityException e) {
            throw new IOException("No TLS key in " + KEY_STORE, e);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", CognitoServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String target = String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Target"));
        JsonObject answer = new JsonObject();
        int code = 200;
        if (target.endsWith(".GetId")) {
            answer.addProperty("IdentityId", "us-east-1:" + UUID.randomUUID());
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            JsonObject credentials = new JsonObject();
            credentials.addProperty("AccessKeyId", S3Server.ACCESS_ID);
            credentials.addProperty("SecretKey", S3Server.SECRET_KEY);
            credentials.addProperty("SessionToken", UUID.randomUUID().toString());
            credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
            answer.add("Credentials", credentials);
            answer.add("IdentityId", new JsonParser().parse(body).getAsJsonObject().get("IdentityId"));
        } else {
            code = 400;
            answer.addProperty("__type", "UnknownOperationException");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
