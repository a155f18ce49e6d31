/*
 * Replaces WebFlux's response body handling so every handled value goes out wrapped in
 * RestResultDto. handleResult turns a Mono, a Flux or a plain value into one Mono of
 * RestResultDto. It writes that Mono using the declared type taken from methodForParams, which is
 * kept in a static MethodParameter.
 */
package cn.talretia.common.support.spring.mvc;

import cn.talretia.common.model.RestResultDto;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.core.ReactiveAdapterRegistry;
import org.springframework.http.codec.HttpMessageWriter;
import org.springframework.lang.NonNull;
import org.springframework.web.reactive.HandlerResult;
import org.springframework.web.reactive.accept.RequestedContentTypeResolver;
import org.springframework.web.reactive.result.method.annotation.ResponseBodyResultHandler;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 异步包装统一返回值
 *
 */
public class ReactiveRestResultAdvice extends ResponseBodyResultHandler {
    private static final Logger log = LoggerFactory.getLogger(ReactiveRestResultAdvice.class);

    private static final MethodParameter METHOD_PARAMETER_MONO_RESULT;

    static {
        try {
            // Index -1 selects the method's return type, Mono<RestResultDto<Void>>, which
            // writeBody uses to pick a message writer. methodForParams itself is never invoked.
            METHOD_PARAMETER_MONO_RESULT = new MethodParameter(ReactiveRestResultAdvice.class.getDeclaredMethod("methodForParams"), -1);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    public ReactiveRestResultAdvice(List<HttpMessageWriter<?>> writers, RequestedContentTypeResolver resolver) {
        super(writers, resolver);
    }

    public ReactiveRestResultAdvice(List<HttpMessageWriter<?>> writers, RequestedContentTypeResolver resolver, ReactiveAdapterRegistry registry) {
        super(writers, resolver, registry);
    }

    @Override
    @NonNull
    public Mono<Void> handleResult(@NonNull ServerWebExchange exchange, HandlerResult result) {
        Object body;
        if (result.getReturnValue() instanceof Mono) {
            // An empty Mono becomes RestResultDto.success() with no data.
            body = ((Mono<?>) result.getReturnValue()).map(ReactiveRestResultAdvice::wrapRestResultDto).defaultIfEmpty(RestResultDto.success());
        } else if (result.getReturnValue() instanceof Flux) {
            // All elements are gathered into one list before wrapping. An empty Flux still emits
            // an empty list, so it is wrapped as success with that list.
            body = ((Flux<?>) result.getReturnValue()).collectList().map(ReactiveRestResultAdvice::wrapRestResultDto).defaultIfEmpty(RestResultDto.success());
        } else {
            // A null return value is wrapped as success(null).
            body = Mono.just(wrapRestResultDto(result.getReturnValue()));
        }
        return writeBody(body, METHOD_PARAMETER_MONO_RESULT, exchange);
    }

    private static Mono<RestResultDto<Void>> methodForParams() {
        return null;
    }

    private static RestResultDto<?> wrapRestResultDto(Object body) {
        // A body that is already a RestResultDto passes through unchanged, so it is never wrapped
        // twice.
        if (body instanceof RestResultDto<?>) {
            return (RestResultDto<?>) body;
        }
        return RestResultDto.success(body);
    }
}
