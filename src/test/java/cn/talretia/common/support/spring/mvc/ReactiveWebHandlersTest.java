/*
 * Starts a WebFlux context on a real Tomcat bound to loopback and calls it through WebTestClient.
 * ReactiveRestResultAdvice must wrap controller results in an envelope holding data and traceId,
 * and ReactiveGlobalExceptionHandler must map errors to error codes with messages localized by
 * Accept-Language. The handler must also log with sensitive headers masked and show raw messages
 * when asked to. The context, server and client are static and shared by every test, then closed
 * once after all of them.
 */
package cn.talretia.common.support.spring.mvc;

import static org.assertj.core.api.Assertions.assertThat;

import cn.talretia.common.exception.resolver.ReactiveGlobalExceptionHandler;
import cn.talretia.common.model.RestResultDto;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.net.InetAddress;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatReactiveWebServerFactory;
import org.springframework.boot.web.server.WebServer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.reactive.accept.RequestedContentTypeResolver;
import org.springframework.web.reactive.config.EnableWebFlux;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

class ReactiveWebHandlersTest {

    /**
     * Each endpoint returns one shape for the advice to wrap, whether Mono, Flux, empty, already
     * wrapped or plain, or throws one kind of error for the handler.
     */
    @RestController
    static class Api {
        @GetMapping("/mono")
        Mono<Map<String, String>> mono() {
            return Mono.just(Map.of("a", "b"));
        }

        @GetMapping("/flux")
        Flux<Integer> flux() {
            return Flux.just(1, 2);
        }

        @GetMapping("/empty")
        Mono<String> empty() {
            return Mono.empty();
        }

        @GetMapping("/wrapped")
        Mono<RestResultDto<String>> wrapped() {
            return Mono.just(RestResultDto.success("x"));
        }

        @GetMapping("/plain")
        RestResultDto<String> plain() {
            return RestResultDto.success("p");
        }

        @GetMapping("/missing")
        Mono<String> notFound() {
            // Throws directly instead of returning an error Mono; the handler maps it all the
            // same.
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "raw not found");
        }

        @GetMapping("/boom")
        String boom() {
            throw new RuntimeException("raw boom");
        }

        /**
         * Accepting only JSON makes a text body a 415 error, and q is required, so leaving it out
         * is a 400 error.
         */
        @PostMapping(value = "/post", consumes = MediaType.APPLICATION_JSON_VALUE)
        String post(@RequestParam String q, @RequestBody Map<String, Object> body) {
            return q;
        }

        /**
         * Form is bound from query parameters, so a value like n=abc that is not an int fails
         * binding.
         */
        @GetMapping("/bind")
        String bind(Form form) {
            return "";
        }
    }

    record Form(int n) {
    }

    @Configuration
    @EnableWebFlux
    static class App {
        @Bean
        Api api() {
            return new Api();
        }

        @Bean
        ReactiveRestResultAdvice reactiveRestResultAdvice(ServerCodecConfigurer codecs, RequestedContentTypeResolver resolver) {
            // The advice writes wrapped bodies with the configured codec writers and picks the
            // content type through the resolver.
            ReactiveRestResultAdvice advice = new ReactiveRestResultAdvice(codecs.getWriters(), resolver);
            advice.setOrder(99);
            return advice;
        }

        @Bean
        ReactiveGlobalExceptionHandler reactiveGlobalExceptionHandler() {
            return new ReactiveGlobalExceptionHandler();
        }

        @Bean
        StaticMessageSource messageSource() {
            StaticMessageSource messageSource = new StaticMessageSource();
            // invalid_param has a Chinese and an English text, chosen by the request's
            // Accept-Language.
            messageSource.addMessage("invalid_param", Locale.CHINA, "参数错误");
            messageSource.addMessage("invalid_param", Locale.ENGLISH, "Invalid parameter");
            return messageSource;
        }
    }

    static final AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(App.class);
    // A real loopback server: its request body can be read only once, unlike a mock request's.
    static final WebServer server = tomcat();
    static final WebTestClient client = WebTestClient.bindToServer().baseUrl("http://127.0.0.1:" + server.getPort()).build();

    static WebServer tomcat() {
        // Port 0 lets Tomcat pick a free port, which the client reads back from the server.
        TomcatReactiveWebServerFactory factory = new TomcatReactiveWebServerFactory(0);
        factory.setAddress(InetAddress.getLoopbackAddress());
        // The HTTP handler is built from the context, so it picks up the WebFlux setup and the
        // exception handler bean.
        WebServer webServer = factory.getWebServer(WebHttpHandlerBuilder.applicationContext(ctx).build());
        webServer.start();
        return webServer;
    }

    @AfterAll
    static void close() {
        server.stop();
        ctx.close();
    }

    static WebTestClient.BodyContentSpec get(String uri, int status) {
        // Sends zh-CN so that localized error messages come out in Chinese.
        return client.get().uri(uri).header("Accept-Language", "zh-CN").exchange().expectStatus().isEqualTo(status).expectBody();
    }

    /**
     * Every body is wrapped under data with traceId "-", an empty Mono yields empty data, and an
     * already-wrapped result is not wrapped a second time.
     */
    @Test
    void wrapsBodies() {
        get("/mono", 200).json("{data:{a:'b'},traceId:'-'}").jsonPath("$.errorCode").isEmpty();
        get("/flux", 200).json("{data:[1,2]}");
        get("/empty", 200).jsonPath("$.data").isEmpty().jsonPath("$.traceId").isEqualTo("-");
        get("/wrapped", 200).json("{data:'x'}");
        get("/plain", 200).json("{data:'p'}");
    }

    /**
     * A 404 maps to invalid_param with the localized text, while a plain RuntimeException maps to
     * internal_server_error and keeps its own message even with real errors hidden.
     */
    @Test
    void mapsErrorsWithLocalizedMessagesAndMaskedHeaders() {
        Logger logger = (Logger) LoggerFactory.getLogger(ReactiveGlobalExceptionHandler.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        try {
            // The Authorization and Cookie values must appear in the log only as ******.
            client.get().uri("/missing").header("Accept-Language", "zh-CN").header("Authorization", "Bearer secret1").header("Cookie", "s=secret2")
                    .exchange().expectStatus().isNotFound()
                    .expectBody().json("{errorCode:'invalid_param',errorMessage:'参数错误',errorPath:'/missing'}");
            // Exactly one log event is expected for the failed request.
            assertThat(appender.list).singleElement().extracting(ILoggingEvent::getFormattedMessage).asString()
                    .containsIgnoringCase("authorization=******").containsIgnoringCase("cookie=******").doesNotContain("secret1", "secret2");
        } finally {
            logger.detachAppender(appender);
        }
        client.get().uri("/missing").header("Accept-Language", "en").exchange().expectStatus().isNotFound()
                .expectBody().json("{errorMessage:'Invalid parameter'}");
        get("/boom", 500).json("{errorCode:'internal_server_error',errorMessage:'raw boom'}");

        // The handler bean is shared, so the flag is reset in finally to keep other tests seeing
        // localized messages.
        ReactiveGlobalExceptionHandler handler = ctx.getBean(ReactiveGlobalExceptionHandler.class);
        handler.setShowRealError(true);
        try {
            get("/missing", 404).json("{errorCode:'invalid_param',errorMessage:'raw not found'}");
        } finally {
            handler.setShowRealError(false);
        }
    }

    @Test
    void mapsOtherWebfluxErrors() {
        // DELETE on a GET-only path gives 405.
        client.delete().uri("/mono").exchange().expectStatus().isEqualTo(405).expectBody().json("{errorCode:'method_not_allowed'}");
        // A text body sent to the JSON-only endpoint gives 415.
        client.post().uri("/post?q=1").contentType(MediaType.TEXT_PLAIN).bodyValue("x").exchange()
                .expectStatus().isEqualTo(415).expectBody().json("{errorCode:'media_type_not_allowed'}");
        // A missing required q parameter gives 400.
        client.post().uri("/post").contentType(MediaType.APPLICATION_JSON).bodyValue("{}").exchange()
                .expectStatus().isBadRequest().expectBody().json("{errorCode:'invalid_param'}");
        // Malformed JSON gives 400 with the same invalid_param code.
        client.post().uri("/post?q=1").contentType(MediaType.APPLICATION_JSON).bodyValue("{bad").exchange()
                .expectStatus().isBadRequest().expectBody().json("{errorCode:'invalid_param'}");
        get("/bind?n=abc", 400).json("{errorCode:'invalid_param'}");
    }
}
