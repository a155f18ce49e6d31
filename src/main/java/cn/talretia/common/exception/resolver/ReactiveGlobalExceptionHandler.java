/*
 * Turns exceptions thrown while handling WebFlux requests into a RestResultDto failure response.
 * Spring web exceptions are routed by handleException to one protected method per type, each
 * choosing an error code and default message; any other exception goes to
 * handleOtherSpringWebfluxException as a 500. Every path builds the body through
 * createProblemDetail, which looks up a localized message in the MessageSource, then finishes in
 * handleExceptionInternal. That method reads the request body, logs the request with credential
 * headers masked, stamps the path and optionally exposes the raw message. The MessageSource must
 * be set before any exception is handled, because createProblemDetail dereferences it without a
 * null check.
 */
package cn.talretia.common.exception.resolver;

import cn.talretia.common.model.RestResultDto;
import cn.talretia.common.utils.CurrentUserUtils;
import cn.talretia.common.utils.StringUtilPlus;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.HttpMessageReader;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.validation.method.MethodValidationException;
import org.springframework.web.ErrorResponseException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.support.WebExchangeBindException;
import org.springframework.web.method.annotation.HandlerMethodValidationException;
import org.springframework.web.reactive.function.server.HandlerStrategies;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.MethodNotAllowedException;
import org.springframework.web.server.MissingRequestValueException;
import org.springframework.web.server.NotAcceptableStatusException;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerErrorException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;
import org.springframework.web.server.UnsatisfiedRequestParameterException;
import org.springframework.web.server.UnsupportedMediaTypeStatusException;

import reactor.core.publisher.Mono;

/**
 * As a controller advice, its handlers apply to exceptions from every annotated controller in the
 * application context.
 */
@ControllerAdvice
public class ReactiveGlobalExceptionHandler implements MessageSourceAware {

    private static final Logger log = LoggerFactory.getLogger(ReactiveGlobalExceptionHandler.class);

    /**
     * Each constant serves twice: as the key looked up in the MessageSource and as the errorCode
     * written into the response body, so a key renamed in the bundle must be renamed here too.
     */
    private static final String MAX_SESSION_LIMIT = "max_session_limit";
    private static final String INVALID_TOKEN = "invalid_token";
    private static final String TIME_OUT = "time_out";
    private static final String ACCESS_DENIED = "access_denied";
    private static final String INVALID_PARAM = "invalid_param";
    private static final String PAGE_NOT_FOUND = "page_not_found";
    private static final String METHOD_NOT_ALLOWED = "method_not_allowed";
    private static final String INTERFACE_DEPRECATED = "interface_deprecated";
    private static final String TOO_MANY_REQUESTS = "too_many_requests";
    private static final String INTERNAL_SERVER_ERROR = "internal_server_error";
    private static final String REST_TEMPLATE_ERROR = "rest_template_error";
    private static final String DB_NOT_FOUND = "db_not_found";
    private static final String MEDIA_TYPE_NOT_ALLOWED = "media_type_not_allowed";
    private static final String MEDIA_TYPE_NOT_ACCEPTABLE = "media_type_not_acceptable";

    /**
     * When true, a non-blank raw exception message replaces the localized message sent to the
     * client. The default false keeps internal details out of responses, though they are still
     * logged.
     */
    private boolean showRealError = false;

    /**
     * Set by Spring through MessageSourceAware and null until then.
     */
    private MessageSource messageSource;

    /**
     * Default codecs, built once per handler instance, that let handleExceptionInternal wrap the
     * exchange in a ServerRequest and decode the body as a String for the log.
     */
    private final List<HttpMessageReader<?>> messageReaders = HandlerStrategies.withDefaults().messageReaders();

    public void setShowRealError(boolean showRealError) {
        this.showRealError = showRealError;
    }

    @Override
    public void setMessageSource(@NonNull MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    /**
     * Catch-all handler. Spring prefers the handler whose declared exception type is closest to
     * the thrown one, so the types listed on handleException never land here. Everything else is
     * answered with 500 and internal_server_error, with the exception message as both fallback and
     * real message.
     */
    @ExceptionHandler
    public final Mono<ResponseEntity<Object>> handleOtherSpringWebfluxException(Exception ex, ServerWebExchange exchange) {
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
        RestResultDto<Void> body = createProblemDetail(ex, status, ex.getMessage(), INTERNAL_SERVER_ERROR, null, exchange);
        return this.handleExceptionInternal(ex, body, new HttpHeaders(), status, exchange);
    }

    /**
     * The instanceof order matters because several of these types extend one another. The
     * subclasses of ServerWebInputException (missing value, unsatisfied parameter, bind failure)
     * are tested before it, and ResponseStatusException and ErrorResponseException, the common
     * ancestors, come last. Moving a broader check up would send narrower exceptions to the wrong
     * error code.
     */
    @ExceptionHandler({
            MethodNotAllowedException.class,
            NotAcceptableStatusException.class,
            UnsupportedMediaTypeStatusException.class,
            MissingRequestValueException.class,
            UnsatisfiedRequestParameterException.class,
            WebExchangeBindException.class,
            HandlerMethodValidationException.class,
            ServerWebInputException.class,
            ServerErrorException.class,
            ResponseStatusException.class,
            ErrorResponseException.class,
            MethodValidationException.class
    })
    public final Mono<ResponseEntity<Object>> handleException(Exception ex, ServerWebExchange exchange) {
        // Empty headers are used only for MethodValidationException, which carries no headers or
        // status of its own. That is also why that branch forces status 500.
        HttpHeaders headers = new HttpHeaders();
        if (ex instanceof MethodNotAllowedException theEx) {
            return this.handleMethodNotAllowedException(theEx, theEx.getHeaders(), theEx.getStatusCode(), exchange);
        } else if (ex instanceof NotAcceptableStatusException theEx) {
            return this.handleNotAcceptableStatusException(theEx, theEx.getHeaders(), theEx.getStatusCode(), exchange);
        } else if (ex instanceof UnsupportedMediaTypeStatusException theEx) {
            return this.handleUnsupportedMediaTypeStatusException(theEx, theEx.getHeaders(), theEx.getStatusCode(), exchange);
        } else if (ex instanceof MissingRequestValueException theEx) {
            return this.handleMissingRequestValueException(theEx, theEx.getHeaders(), theEx.getStatusCode(), exchange);
        } else if (ex instanceof UnsatisfiedRequestParameterException theEx) {
            return this.handleUnsatisfiedRequestParameterException(theEx, theEx.getHeaders(), theEx.getStatusCode(), exchange);
        } else if (ex instanceof WebExchangeBindException theEx) {
            return this.handleWebExchangeBindException(theEx, theEx.getHeaders(), theEx.getStatusCode(), exchange);
        } else if (ex instanceof HandlerMethodValidationException theEx) {
            return this.handleHandlerMethodValidationException(theEx, theEx.getHeaders(), theEx.getStatusCode(), exchange);
        } else if (ex instanceof ServerWebInputException theEx) {
            return this.handleServerWebInputException(theEx, theEx.getHeaders(), theEx.getStatusCode(), exchange);
        } else if (ex instanceof ServerErrorException theEx) {
            return this.handleServerErrorException(theEx, theEx.getHeaders(), theEx.getStatusCode(), exchange);
        } else if (ex instanceof ResponseStatusException theEx) {
            return this.handleResponseStatusException(theEx, theEx.getHeaders(), theEx.getStatusCode(), exchange);
        } else if (ex instanceof ErrorResponseException theEx) {
            return this.handleErrorResponseException(theEx, theEx.getHeaders(), theEx.getStatusCode(), exchange);
        } else if (ex instanceof MethodValidationException theEx) {
            return this.handleMethodValidationException(theEx, headers, HttpStatus.INTERNAL_SERVER_ERROR, exchange);
        } else {
            // Returning Mono.error passes the exception back to the framework unchanged instead of
            // producing a body.
            log.warn("Unexpected exception type: " + ex.getClass().getName());
            return Mono.error(ex);
        }
    }

    /**
     * Each per-type handler passes the exception's own headers and status through. For a 405 these
     * carry the Allow header listing the supported methods. The methods are protected so a
     * subclass can change the code or message for one type only.
     */
    protected Mono<ResponseEntity<Object>> handleMethodNotAllowedException(MethodNotAllowedException ex, HttpHeaders headers, HttpStatusCode statusCode, ServerWebExchange exchange) {
        RestResultDto<Void> body = createProblemDetail(ex, statusCode, ex.getMessage(), METHOD_NOT_ALLOWED, null, exchange);
        return this.handleExceptionInternal(ex, body, headers, statusCode, exchange);
    }

    protected Mono<ResponseEntity<Object>> handleNotAcceptableStatusException(NotAcceptableStatusException ex, HttpHeaders headers, HttpStatusCode statusCode, ServerWebExchange exchange) {
        RestResultDto<Void> body = createProblemDetail(ex, statusCode, ex.getMessage(), MEDIA_TYPE_NOT_ACCEPTABLE, null, exchange);
        return this.handleExceptionInternal(ex, body, headers, statusCode, exchange);
    }

    protected Mono<ResponseEntity<Object>> handleUnsupportedMediaTypeStatusException(UnsupportedMediaTypeStatusException ex, HttpHeaders headers, HttpStatusCode statusCode, ServerWebExchange exchange) {
        RestResultDto<Void> body = createProblemDetail(ex, statusCode, ex.getMessage(), MEDIA_TYPE_NOT_ALLOWED, null, exchange);
        return this.handleExceptionInternal(ex, body, headers, statusCode, exchange);
    }

    /**
     * Missing values, unsatisfied parameters, bind failures, validation failures and general input
     * errors all share invalid_param, so clients get one code for any bad input.
     */
    protected Mono<ResponseEntity<Object>> handleMissingRequestValueException(MissingRequestValueException ex, HttpHeaders headers, HttpStatusCode statusCode, ServerWebExchange exchange) {
        RestResultDto<Void> body = createProblemDetail(ex, statusCode, ex.getMessage(), INVALID_PARAM, null, exchange);
        return this.handleExceptionInternal(ex, body, headers, statusCode, exchange);
    }

    protected Mono<ResponseEntity<Object>> handleUnsatisfiedRequestParameterException(UnsatisfiedRequestParameterException ex, HttpHeaders headers, HttpStatusCode statusCode, ServerWebExchange exchange) {
        RestResultDto<Void> body = createProblemDetail(ex, statusCode, ex.getMessage(), INVALID_PARAM, null, exchange);
        return this.handleExceptionInternal(ex, body, headers, statusCode, exchange);
    }

    protected Mono<ResponseEntity<Object>> handleWebExchangeBindException(WebExchangeBindException ex, HttpHeaders headers, HttpStatusCode statusCode, ServerWebExchange exchange) {
        RestResultDto<Void> body = createProblemDetail(ex, statusCode, ex.getMessage(), INVALID_PARAM, null, exchange);
        return this.handleExceptionInternal(ex, body, headers, statusCode, exchange);
    }

    protected Mono<ResponseEntity<Object>> handleHandlerMethodValidationException(HandlerMethodValidationException ex, HttpHeaders headers, HttpStatusCode statusCode, ServerWebExchange exchange) {
        RestResultDto<Void> body = createProblemDetail(ex, statusCode, ex.getMessage(), INVALID_PARAM, null, exchange);
        return this.handleExceptionInternal(ex, body, headers, statusCode, exchange);
    }

    protected Mono<ResponseEntity<Object>> handleServerWebInputException(ServerWebInputException ex, HttpHeaders headers, HttpStatusCode statusCode, ServerWebExchange exchange) {
        RestResultDto<Void> body = createProblemDetail(ex, statusCode, ex.getMessage(), INVALID_PARAM, null, exchange);
        return this.handleExceptionInternal(ex, body, headers, statusCode, exchange);
    }

    /**
     * getReason is used instead of getMessage, which also contains the status text; the reason
     * alone is a cleaner fallback. The reason may be null. Any status reaching this method is
     * labelled invalid_param, so a 404 ResponseStatusException is still answered with code
     * invalid_param and status 404.
     */
    protected Mono<ResponseEntity<Object>> handleResponseStatusException(ResponseStatusException ex, HttpHeaders headers, HttpStatusCode statusCode, ServerWebExchange exchange) {
        RestResultDto<Void> body = createProblemDetail(ex, statusCode, ex.getReason(), INVALID_PARAM, null, exchange);
        return this.handleExceptionInternal(ex, body, headers, statusCode, exchange);
    }

    protected Mono<ResponseEntity<Object>> handleServerErrorException(ServerErrorException ex, HttpHeaders headers, HttpStatusCode statusCode, ServerWebExchange exchange) {
        RestResultDto<Void> body = createProblemDetail(ex, statusCode, ex.getMessage(), INTERNAL_SERVER_ERROR, null, exchange);
        return this.handleExceptionInternal(ex, body, headers, statusCode, exchange);
    }

    /**
     * Only ErrorResponseException instances that are not ResponseStatusException subclasses reach
     * here, and they keep their own status while the code is internal_server_error.
     */
    protected Mono<ResponseEntity<Object>> handleErrorResponseException(ErrorResponseException ex, HttpHeaders headers, HttpStatusCode statusCode, ServerWebExchange exchange) {
        RestResultDto<Void> body = createProblemDetail(ex, statusCode, ex.getMessage(), INTERNAL_SERVER_ERROR, null, exchange);
        return this.handleExceptionInternal(ex, body, headers, statusCode, exchange);
    }

    /**
     * A fixed English fallback is used here, rather than the exception message.
     */
    protected Mono<ResponseEntity<Object>> handleMethodValidationException(MethodValidationException ex, HttpHeaders headers, HttpStatusCode statusCode, ServerWebExchange exchange) {
        RestResultDto<Void> body = createProblemDetail(ex, statusCode, "Validation failed", INVALID_PARAM, null, exchange);
        return this.handleExceptionInternal(ex, body, headers, statusCode, exchange);
    }

    /**
     * Resolves the user-facing message for errorCode in the request locale. When the bundle has no
     * entry, the MessageSource returns defaultErrorMessage, which may itself be null. For example,
     * invalid_param with a German locale and no German entry falls back to the exception text. The
     * raw default message is passed to RestResultDto.failed alongside the resolved one, together
     * with the numeric status such as 405.
     */
    @NonNull
    protected RestResultDto<Void> createProblemDetail(@NonNull Exception ex, @NonNull HttpStatusCode statusCode, @Nullable String defaultErrorMessage, @NonNull String errorCode, @Nullable Object[] errorCodeArguments, ServerWebExchange exchange) {
        String errorMessage = this.messageSource.getMessage(errorCode, errorCodeArguments, defaultErrorMessage, getLocale(exchange));
        return RestResultDto.failed(statusCode.value(), errorCode, errorMessage, defaultErrorMessage);
    }

    /**
     * Compared case-insensitively because HTTP header names are case-insensitive. The values of
     * Authorization, Proxy-Authorization and Cookie are replaced by asterisks so credentials never
     * reach the log.
     */
    private static boolean isCredentialHeader(String name) {
        return HttpHeaders.AUTHORIZATION.equalsIgnoreCase(name)
                || HttpHeaders.PROXY_AUTHORIZATION.equalsIgnoreCase(name)
                || HttpHeaders.COOKIE.equalsIgnoreCase(name);
    }

    /**
     * Uses the locale resolved for the exchange, normally from Accept-Language, and falls back to
     * the JVM default when none was resolved.
     */
    private static Locale getLocale(ServerWebExchange exchange) {
        Locale locale = exchange.getLocaleContext().getLocale();
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Once the response is committed, status and headers have already gone out and no new body can
     * be written, so the error is re-emitted instead.
     */
    protected Mono<ResponseEntity<Object>> handleExceptionInternal(Exception ex, @NonNull RestResultDto<Void> body, @Nullable HttpHeaders headers, HttpStatusCode statusCode, ServerWebExchange exchange) {
        if (exchange.getResponse().isCommitted()) {
            return Mono.error(ex);
        }

        // Re-reads the request body so it can be logged. An empty body, or one that was already
        // consumed upstream and cannot be read again, becomes "" so the map step still runs and a
        // response is still built.
        return ServerRequest.create(exchange, messageReaders).bodyToMono(String.class).defaultIfEmpty("").onErrorReturn("")
                .map(requestBody -> {
                    // Runs only after the body read completes, so the log line always carries the
                    // body text, possibly empty.
                    ServerHttpRequest request = exchange.getRequest();

                    Map<String, String> requestHeader = new LinkedHashMap<>();
                    // Multi-valued headers are joined with commas, e.g. Accept values text/html
                    // and application/json become "text/html,application/json". A LinkedHashMap
                    // keeps the request's header order in the log.
                    request.getHeaders().forEach((key, value) -> requestHeader.put(key, isCredentialHeader(key) ? "******" : String.join(",", value)));

                    String path = request.getPath().toString();

                    Map<String, String> requestParam = new HashMap<>();
                    // Repeated query parameters are merged into one comma-joined entry, so
                    // ?id=1&id=2 is logged as id=1,2. HashMap order is not preserved.
                    request.getQueryParams().forEach((key, value) -> requestParam.put(key, StringUtilPlus.join(value, ",")));

                    // The log template has nine placeholders but ten arguments. SLF4J treats a
                    // trailing Throwable as the exception to log, so the stack trace is printed
                    // after the block. The logged message is the localized one, because the
                    // showRealError swap happens later.
                    log.error("""
                                    
                                    ======Status Code    : {}
                                    ======Error Url      : {}
                                    ======Error Code     : {}
                                    ======Error Message  : {}
                                    ======Error MessageR : {}
                                    ======Curr User Id   : {}
                                    ======Request Header : {}
                                    ======Request Params : {}
                                    ======Request Body   : {}
                                    """,
                            statusCode, path, body.getErrorCode(), body.getErrorMessage(), body.getRealErrorMessage(), CurrentUserUtils.currentUserIdWithNull(), requestHeader, requestParam, requestBody, ex
                    );

                    // The path excludes the query string, which appears in the log only.
                    body.setErrorPath(path);
                    // The swap needs both the flag and a non-blank real message. A
                    // ResponseStatusException with no reason keeps whatever localized or null
                    // message createProblemDetail produced.
                    if (showRealError && StringUtilPlus.isNotBlank(body.getRealErrorMessage())) {
                        body.setErrorMessage(body.getRealErrorMessage());
                    }

                    // The headers may be null here; the status is the exception's own, or 500 for
                    // the catch-all and method-validation paths.
                    return new ResponseEntity<>(body, headers, statusCode);
                });
    }
}
