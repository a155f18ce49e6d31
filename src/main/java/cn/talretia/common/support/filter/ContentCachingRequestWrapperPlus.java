/*
 * Reads the whole request body into a byte array once, at construction, then serves that array to
 * every later getInputStream, getReader and getBodyAsString call, so each reader starts from the
 * first byte. Text is decoded with the request's character encoding, or UTF-8 when none is set.
 */
package cn.talretia.common.support.filter;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;

/**
 * <P>功能：缓存请求体，可重复读取</P>
 */
public class ContentCachingRequestWrapperPlus extends HttpServletRequestWrapper {

    private final byte[] body;

    public ContentCachingRequestWrapperPlus(HttpServletRequest request) throws IOException {
        super(request);
        // Form parameters are parsed from the body before it is read here, so they stay available.
        request.getParameterMap();
        // Reads the original stream to its end, so the wrapped request's own stream is used up and
        // the full body stays in memory for this wrapper's lifetime.
        this.body = StreamUtils.copyToByteArray(request.getInputStream());
    }

    @Override
    public ServletInputStream getInputStream() {
        // A new stream on each call, so one consumer's reads do not move another's position.
        ByteArrayInputStream input = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return input.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Only blocking reads are offered; non-blocking servlet I/O through a listener is
                // rejected.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                // Returns -1 once the array is exhausted.
                return input.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(getInputStream(), getCharset()));
    }

    public String getBodyAsString() {
        return new String(body, getCharset());
    }

    private Charset getCharset() {
        String encoding = getCharacterEncoding();
        // An unknown encoding name makes Charset.forName throw.
        return encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
    }
}
