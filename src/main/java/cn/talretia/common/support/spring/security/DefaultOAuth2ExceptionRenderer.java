/*
 * Turns an authentication or authorization failure on a servlet request into an error response.
 * writeWithMessageConverters gathers the request headers (with the token masked) and the
 * parameters for one error log entry. It then resolves the client-facing message from the
 * MessageSource by error code and sets the no-cache and WWW-Authenticate headers and the status.
 * Finally it picks a converter by the Accept header to write a RestResultDto. The showRealError
 * flag, fixed at construction, decides whether clients see the raw exception message or the
 * resolved one.
 */
package cn.talretia.common.support.spring.security;

import cn.talretia.common.model.RestResultDto;
import cn.talretia.common.utils.CurrentUserUtils;
import cn.talretia.common.utils.StringUtilPlus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.HttpMediaTypeNotAcceptableException;

/**
 * 默认的OAuth2异常处理
 */
public class DefaultOAuth2ExceptionRenderer {

    private static final Logger log = LoggerFactory.getLogger(DefaultOAuth2ExceptionRenderer.class);
    /**
     * Converter list captured once at construction; its order decides which converter wins when
     * several can write the same media type.
     */
    private final List<HttpMessageConverter<?>> messageConverters;
    private final MessageSource messageSource;
    private final boolean showRealError;

    public DefaultOAuth2ExceptionRenderer(boolean showRealError, MessageSource messageSource, HttpMessageConverters messageConverters) {
        this.showRealError = showRealError;
        this.messageSource = messageSource;
        this.messageConverters = messageConverters.getConverters();
    }

    public void writeWithMessageConverters(HttpServletRequest request, HttpServletResponse response, HttpStatus httpStatus, String errorCode, RuntimeException exception) throws IOException, HttpMediaTypeNotAcceptableException {
        // The header map keeps arrival order, and request.getHeader yields only the first value of
        // a repeated header.
        Map<String, String> requestHeader = new LinkedHashMap<>();
        //日志中不输出认证令牌
        request.getHeaderNames().asIterator().forEachRemaining(headerName -> requestHeader.put(headerName, "Authorization".equalsIgnoreCase(headerName) ? "******" : request.getHeader(headerName)));
        String requestBody = "";
        Map<String, String> requestParam = new HashMap<>();
        try {
            // Multi-valued parameters are joined with commas, so ids=1&ids=2 logs as ids -> "1,2";
            // a failure reading parameters is only logged and the error response is still
            // produced.
            request.getParameterMap().forEach((k, v) -> requestParam.put(k, StringUtilPlus.join(v, ",")));
        } catch (Exception e) {
            log.error("======request.getParameterMap error=====", e);
        }

        String localizedMessage = exception.getLocalizedMessage();
        String errorMessage;
        if (messageSource == null) {
            errorMessage = localizedMessage;
        } else {
            // The error code is the message key and the exception's localized message is the
            // fallback, so a code with no entry in the bundle leaves errorMessage equal to
            // localizedMessage; the locale comes from LocaleContextHolder for the current thread.
            errorMessage = messageSource.getMessage(errorCode, null, localizedMessage, LocaleContextHolder.getLocale());
        }
        // Nine placeholders take the first nine arguments; SLF4J treats the trailing exception as
        // the throwable and logs its stack trace.
        log.error("\n" +
                        "======Status Code    : {}\n" +
                        "======Error Url      : {}\n" +
                        "======Error Code     : {}\n" +
                        "======Error Message  : {}\n" +
                        "======Error MessageR : {}\n" +
                        "======Curr User Id   : {}\n" +
                        "======Request Header : {}\n" +
                        "======Request Params : {}\n" +
                        "======Request Body   : {}\n",
                httpStatus,
                request.getRequestURI(),
                errorCode,
                errorMessage,
                localizedMessage,
                CurrentUserUtils.currentUserIdWithNull(),
                requestHeader,
                requestParam,
                requestBody,
                exception);
        // Headers and status are set before the body is written, since writing through a converter
        // can commit the response and later header changes would be lost.
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("WWW-Authenticate", String.format("Bearer %s", showRealError ? localizedMessage : errorMessage));

        response.setStatus(httpStatus.value());
        ServerHttpRequest inputMessage = new ServletServerHttpRequest(request);
        ServerHttpResponse outputMessage = new ServletServerHttpResponse(response);

        // The chosen message fills the result's message slot, while the raw localized message is
        // always passed as well.
        RestResultDto returnValue = RestResultDto.failed(request.getRequestURI(), httpStatus.value(), errorCode, showRealError ? localizedMessage : errorMessage, localizedMessage);

        List<MediaType> acceptedMediaTypes = inputMessage.getHeaders().getAccept();
        if (acceptedMediaTypes.isEmpty()) {
            acceptedMediaTypes = Collections.singletonList(MediaType.ALL);
        }
        Class<?> returnValueType = returnValue.getClass();
        List<MediaType> allSupportedMediaTypes = new ArrayList<>();
        // Accepted types are tried in the order getAccept returns them, and for each one the
        // converters in list order; the first match writes the body and ends the method.
        for (MediaType acceptedMediaType : acceptedMediaTypes) {
            for (HttpMessageConverter messageConverter : this.messageConverters) {
                if (messageConverter.canWrite(returnValueType, acceptedMediaType)) {
                    messageConverter.write(returnValue, acceptedMediaType, outputMessage);
                    if (log.isDebugEnabled()) {
                        MediaType contentType = outputMessage.getHeaders().getContentType();
                        if (contentType == null) {
                            contentType = acceptedMediaType;
                        }
                        log.debug("Written [" + returnValue + "] as \"" + contentType + "\" using [" + messageConverter + "]");
                    }
                    return;
                }
            }
        }
        // Reached only when no media type and converter pair matched; the exception carries every
        // media type the converters support, so the caller can report what is acceptable.
        for (HttpMessageConverter messageConverter : this.messageConverters) {
            allSupportedMediaTypes.addAll(messageConverter.getSupportedMediaTypes());
        }
        throw new HttpMediaTypeNotAcceptableException(allSupportedMediaTypes);
    }
}
