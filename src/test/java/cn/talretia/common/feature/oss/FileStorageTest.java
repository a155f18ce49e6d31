/*
 * Tests that a remote file is downloaded into a local bucket directory, and that a serializer
 * prefixes stored upload paths with an access domain. The first test runs a JDK HTTP server on a
 * free port that echoes the request path as the body, so the saved file's content shows which path
 * was fetched. The second test causes failures through an unsupported scheme and a port with no
 * listener. The third test serializes the same object through two Spring contexts, one with an
 * OssConfig bean and one without.
 */
package cn.talretia.common.feature.oss;

import cn.talretia.common.exception.BusinessException;
import cn.talretia.common.support.jackson.OssConfig;
import cn.talretia.common.support.jackson.UploadFileSerializer;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

import static org.junit.jupiter.api.Assertions.*;

class FileStorageTest {

    private final SystemOssStrange oss = new SystemOssStrange();

    /**
     * JUnit creates a fresh temporary directory for each test and removes it afterwards; its path
     * serves as the bucket.
     */
    @TempDir
    Path bucket;

    @Test
    void restoreFileStoresTheDownloadUnderItsKey() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the base URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath leaves out the query, so a request for "/img/photo.png?v=2" stores
            // "/img/photo.png".
            byte[] body = exchange.getRequestURI().getPath().getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String key = oss.restoreFile("u1", base + "/img/photo.png?v=2", bucket.toString());
            // The key is "u1_" followed by seven random letters or digits and the extension from
            // the URL path, here "png".
            assertTrue(key.matches("u1_[A-Za-z0-9]{7}\\.png"), key);
            assertEquals("/img/photo.png", Files.readString(bucket.resolve(key)));
            // "/raw" has no extension, so the default "jpg" is used.
            assertTrue(oss.restoreFile("u1", base + "/raw", bucket.toString()).matches("u1_[A-Za-z0-9]{7}\\.jpg"));
        } finally {
            server.stop(0);
        }
        // Only the first comma-separated entry is used. With no access domain configured, the
        // result is that entry prefixed with "/".
        assertEquals("/a.png", oss.getFirstImageFullUrl("a.png,b.png", true, 0, 0));
    }

    @Test
    void restoreFileFailures() throws Exception {
        int port;
        // Binding and then closing the socket frees a port with nothing listening, so the HTTP
        // attempt is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        // An unsupported scheme and a refused connection both end in the same BusinessException
        // code.
        for (String url : new String[]{"ftp://127.0.0.1/a.png", "http://127.0.0.1:" + port + "/a.png"}) {
            BusinessException e = assertThrows(BusinessException.class, () -> oss.restoreFile("u1", url, bucket.toString()));
            assertEquals("oss_error_restore_failed", e.getMessage());
        }
    }

    @Test
    void uploadFileSerializerPrefixesTheAccessDomain() throws Exception {
        try (AnnotationConfigApplicationContext withOss = new AnnotationConfigApplicationContext();
             AnnotationConfigApplicationContext without = new AnnotationConfigApplicationContext()) {
            withOss.registerBean(OssConfig.class, () -> () -> "https://cdn.test");
            withOss.refresh();
            without.refresh();
            // Each comma-separated entry gets the domain and a "/" in front.
            assertEquals("{\"images\":\"https://cdn.test/a.png,https://cdn.test/b.png\"}", json(withOss));
            assertEquals("{\"images\":\"a.png,b.png\"}", json(without));
        }
    }

    private static String json(AnnotationConfigApplicationContext ctx) throws Exception {
        // Passing the context lets Jackson create UploadFileSerializer through Spring, so the
        // serializer can see whether an OssConfig bean exists.
        return Jackson2ObjectMapperBuilder.json().applicationContext(ctx).build().writeValueAsString(new Upload());
    }

    static class Upload {
        @JsonSerialize(using = UploadFileSerializer.class)
        public String images = "a.png,b.png";
    }
}
