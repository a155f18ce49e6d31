/*
 * Reactive counterpart of the servlet error renderer, for WebFlux exchanges. It logs the failure
 * with a masked Authorization header and the query parameters, then resolves the client-facing
 * message through the MessageSource using the exchange's locale. It sets JSON, no-cache and
 * WWW-Authenticate headers plus the status. It returns a Mono that serializes a RestResultDto with
 * an ObjectMapper built once from the injected builder. There is no content negotiation here; the
 * body is always JSON.
 */
package cn.talretia.common.support.spring.security;

import cn.talretia.common.model.RestResultDto;
import cn.talretia.common.utils.CurrentUserUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 默认的OAuth2异常处理
 */
public class ReactiveDefaultOAuth2ExceptionRenderer {

    private static final Logger log = LoggerFactory.getLogger(ReactiveDefaultOAuth2ExceptionRenderer.class);
    private final ObjectMapper objectMapper;
    private final MessageSource messageSource;
    private final boolean showRealError;

    public ReactiveDefaultOAuth2ExceptionRenderer(boolean showRealError, MessageSource messageSource, Jackson2ObjectMapperBuilder builder) {
        this.showRealError = showRealError;
        this.messageSource = messageSource;
        this.objectMapper = builder.build();
    }

    public Mono<Void> writeWithMessageConverters(ServerWebExchange exchange, Exception exception, HttpStatus httpStatus, final String errorCode) {
        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();

        // A committed response can no longer take new headers or a status, so the original
        // exception is re-emitted for upstream handling instead.
        if (response.isCommitted()) {
            return Mono.error(exception);
        }

        Map<String, String> requestHeader = new LinkedHashMap<>();
        //日志中不输出认证令牌
        request.getHeaders().forEach((k, v) -> requestHeader.put(k, "Authorization".equalsIgnoreCase(k) ? "******" : String.join(",", v)));
        Map<String, String> requestParam = new HashMap<>();
        request.getQueryParams().forEach((k, v) -> requestParam.put(k, String.join(",", v)));

        String localizedMessage = exception.getLocalizedMessage();
        String errorMessage;
        if (messageSource == null) {
            errorMessage = localizedMessage;
        } else {
            // WebFlux sets no LocaleContextHolder per request, so the exchange's locale is used.
            Locale locale = exchange.getLocaleContext().getLocale();
            // A missing message entry for errorCode falls back to the exception's localized
            // message.
            errorMessage = messageSource.getMessage(errorCode, null, localizedMessage, locale != null ? locale : Locale.getDefault());
        }

        String requestBody = "";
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
                request.getURI(),
                errorCode,
                errorMessage,
                localizedMessage,
                CurrentUserUtils.currentUserIdWithNull(),
                requestHeader,
                requestParam,
                requestBody,
                exception);

        response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
        response.getHeaders().setCacheControl("no-store");
        response.getHeaders().setPragma("no-cache");
        // With showRealError set, the raw exception message is exposed in both the header and the
        // body; otherwise the resolved message is.
        response.getHeaders().set("WWW-Authenticate", String.format("Bearer %s", showRealError ? localizedMessage : errorMessage));
        response.setStatusCode(httpStatus);

        // Only the URI path goes into the result, so the query string is left out of the body.
        RestResultDto<Void> returnValue = RestResultDto.failed(request.getURI().getPath(), httpStatus.value(), errorCode, showRealError ? localizedMessage : errorMessage, localizedMessage);

        // Serialization runs lazily inside Mono.fromSupplier, only when the returned Mono is
        // subscribed; nothing is written if the caller never subscribes.
        return response.writeWith(Mono.fromSupplier(() -> {
            DataBufferFactory bufferFactory = response.bufferFactory();
            try {
                return bufferFactory.wrap(objectMapper.writeValueAsBytes(returnValue));
            } catch (JsonProcessingException e) {
                log.warn("Error writing response: ", e);
                return bufferFactory.wrap(new byte[0]);
            }
        }));
    }

}
