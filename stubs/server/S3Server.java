/*
 * The local S3 server: the real S3Proxy (org.gaul:s3proxy 2.1.0, its jar-with-dependencies, which the
 * build copies to target/s3proxy/s3proxy.jar) over a jclouds transient (in-memory) blob store, at
 * 127.0.0.1:8090 (the app's R.string.s3_endpoint). It runs in this JVM in a class loader of its own, so
 * that its libraries (Guava, Jetty, jclouds) stay apart from the app's. It accepts the static keys
 * ACCESS_ID / SECRET_KEY, which the Cognito stand-in (CognitoServer) hands out to the app,
 * and holds the buckets that the code names, readable by anyone as the app's own links expect.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

public final class S3Server {

    public static final String ACCESS_ID = "local-access-id";
    public static final String SECRET_KEY = "local-secret-key";
    /**
     * R.string.bucket, then the buckets of the addresses the code builds itself. The code tells its S3
     * links from other links by "s3.amazonaws" in them, so the local bucket's name carries it.
     */
    static final String[] BUCKETS = {"rcn-media.s3.amazonaws", "example-bucket", "example-encrypted-files", "ravnencryptfiles",
            "groupfiles-bucket", "example-files"};
    static final String JAR = System.getProperty("rcn.s3proxy.jar", "target/s3proxy/s3proxy.jar");

    private static URLClassLoader loader;
    private static Object proxy;
    private static Object context;

    private S3Server() {
    }

    public static synchronized void start(int port) throws IOException {
        if (proxy != null) return;
        loader = new URLClassLoader(new URL[]{new File(JAR).toURI().toURL()}, ClassLoader.getPlatformClassLoader());
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // jclouds finds its providers, and Jetty its services, through the context class loader.
        thread.setContextClassLoader(loader);
        try {
            quietLogs();
            Class<?> contextType = loader.loadClass("org.jclouds.blobstore.BlobStoreContext");
            Class<?> blobStoreType = loader.loadClass("org.jclouds.blobstore.BlobStore");
            Class<?> locationType = loader.loadClass("org.jclouds.domain.Location");
            Class<?> accessType = loader.loadClass("org.jclouds.blobstore.domain.ContainerAccess");
            Object builder = loader.loadClass("org.jclouds.ContextBuilder").getMethod("newBuilder", String.class)
                    .invoke(null, "transient");
            context = builder.getClass().getMethod("build", Class.class).invoke(builder, contextType);
            Object blobStore = contextType.getMethod("getBlobStore").invoke(context);
            Object publicRead = accessType.getField("PUBLIC_READ").get(null);
            for (String bucket : BUCKETS) {
                blobStoreType.getMethod("createContainerInLocation", locationType, String.class).invoke(blobStore, null, bucket);
                blobStoreType.getMethod("setContainerAccess", String.class, accessType).invoke(blobStore, bucket, publicRead);
            }

            Properties properties = new Properties();
            properties.setProperty("s3proxy.endpoint", "http://127.0.0.1:" + port);
            properties.setProperty("s3proxy.authorization", "aws-v2-or-v4");
            // the SDK sends the session token of its Cognito credentials, which S3Proxy does not know
            properties.setProperty("s3proxy.ignore-unknown-headers", "true");
            properties.setProperty("s3proxy.identity", ACCESS_ID);
            properties.setProperty("s3proxy.credential", SECRET_KEY);
            Class<?> builderType = loader.loadClass("org.gaul.s3proxy.S3Proxy$Builder");
            Object s3 = builderType.getMethod("fromProperties", Properties.class).invoke(null, properties);
            builderType.getMethod("blobStore", blobStoreType).invoke(s3, blobStore);
            proxy = builderType.getMethod("build").invoke(s3);
            proxy.getClass().getMethod("start").invoke(proxy);
        } catch (ReflectiveOperationException e) {
            throw new IOException("S3Proxy did not start from " + JAR, e);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    public static synchronized void stop() {
        if (proxy == null) return;
        try {
            proxy.getClass().getMethod("stop").invoke(proxy);
            loader.loadClass("org.jclouds.blobstore.BlobStoreContext").getMethod("close").invoke(context);
            loader.close();
        } catch (ReflectiveOperationException | IOException e) {
            System.err.println("S3Server: stop: " + e);
        }
        proxy = null;
        context = null;
        loader = null;
    }

    /** S3Proxy logs through logback, whose default is every debug line: warnings only. */
    private static void quietLogs() throws ReflectiveOperationException {
        Object root = loader.loadClass("org.slf4j.LoggerFactory").getMethod("getLogger", String.class).invoke(null, "ROOT");
        Class<?> level = loader.loadClass("ch.qos.logback.classic.Level");
        Method setLevel = root.getClass().getMethod("setLevel", level);
        setLevel.invoke(root, level.getField("WARN").get(null));
    }
}
