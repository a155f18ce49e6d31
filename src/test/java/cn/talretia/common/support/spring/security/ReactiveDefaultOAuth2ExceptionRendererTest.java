package cn.talretia.common.support.spring.security;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.security.oauth2.server.resource.InvalidBearerTokenException;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.test.StepVerifier;

class ReactiveDefaultOAuth2ExceptionRendererTest {

    static final InvalidBearerTokenException EX = new InvalidBearerTokenException("raw invalid");

    static ReactiveDefaultOAuth2ExceptionRenderer renderer() {
        StaticMessageSource messageSource = new StaticMessageSource();
        messageSource.addMessage("invalid_token", LocaleContextHolder.getLocale(), "Token invalid");
        messageSource.addMessage("invalid_token", Locale.SIMPLIFIED_CHINESE, "令牌无效");
        return new ReactiveDefaultOAuth2ExceptionRenderer(false, messageSource, new Jackson2ObjectMapperBuilder());
    }

    @Test
    void writesJsonErrorWithHeaders() {
        ReactiveDefaultOAuth2ExceptionRenderer renderer = renderer();
        WebTestClient.bindToWebHandler(exchange -> renderer.writeWithMessageConverters(exchange, EX, HttpStatus.UNAUTHORIZED, "invalid_token")).build()
                .get().uri("/api/x").header("Authorization", "Bearer t").exchange()
                .expectStatus().isUnauthorized()
                .expectHeader().contentType(MediaType.APPLICATION_JSON)
                .expectHeader().valueEquals("WWW-Authenticate", "Bearer Token invalid")
                .expectHeader().valueEquals("Cache-Control", "no-store")
                .expectHeader().valueEquals("Pragma", "no-cache")
                .expectBody().json("{errorPath:'/api/x',errorCode:'invalid_token',errorMessage:'Token invalid'}");
    }

    @Test
    void resolvesMessageInRequestLocale() {
        ReactiveDefaultOAuth2ExceptionRenderer renderer = renderer();
        WebTestClient.bindToWebHandler(exchange -> renderer.writeWithMessageConverters(exchange, EX, HttpStatus.UNAUTHORIZED, "invalid_token")).build()
                .get().uri("/api/x").header("Accept-Language", "zh-CN").exchange()
                .expectBody().jsonPath("$.errorMessage").isEqualTo("令牌无效");
    }

    @Test
    void passesErrorOnWhenCommitted() {
        MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/api/x"));
        exchange.getResponse().setComplete().block();
        StepVerifier.create(renderer().writeWithMessageConverters(exchange, EX, HttpStatus.UNAUTHORIZED, "invalid_token"))
                .verifyErrorMatches(e -> e == EX);
    }
}
