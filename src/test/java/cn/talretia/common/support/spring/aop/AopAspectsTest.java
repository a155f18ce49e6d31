/*
 * Builds small annotation contexts to check three things. @EmitEvent publishes an AopEvent
 * carrying the method's name, arguments and result plus the request's IP, user agent and device
 * id. @RequestLimit refuses calls past a count within a time window, counted per client IP. The
 * async uncaught-exception handler logs the method, its arguments as JSON and the current user's
 * id. Request attributes and the security context are set per test and cleared after each one.
 */
package cn.talretia.common.support.spring.aop;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.talretia.common.exception.BusinessException;
import cn.talretia.common.model.spring.security.LoginUserDto;
import cn.talretia.common.support.spring.aop.event.AopEvent;
import cn.talretia.common.support.spring.aop.event.EmitEvent;
import cn.talretia.common.support.spring.aop.event.EmitEventWrapper;
import cn.talretia.common.support.spring.aop.event.SpringEventEmitter;
import cn.talretia.common.support.spring.aop.limit.RequestLimit;
import cn.talretia.common.support.spring.aop.limit.RequestLimitWrapper;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.event.EventListener;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class AopAspectsTest {

    /**
     * Obtained through ctx.getBean, so calls pass through the aspect proxies.
     */
    @Service
    public static class DemoService {
        @EmitEvent("x")
        public String greet(String name) {
            return "hi " + name;
        }

        @RequestLimit(count = 2, seconds = 1)
        public String limited() {
            return "ok";
        }
    }

    @Configuration
    @EnableAspectJAutoProxy
    static class Config {
        /**
         * Config is itself a bean, so the tests read this list from ctx.getBean(Config.class); a
         * copy-on-write list allows adds and reads from different threads.
         */
        final List<AopEvent> events = new CopyOnWriteArrayList<>();

        @Bean
        EmitEventWrapper emitEventWrapper(ApplicationEventPublisher publisher) {
            // Events go out through the context's publisher, so the @EventListener below receives
            // them.
            return new EmitEventWrapper(new SpringEventEmitter(publisher));
        }

        @Bean
        RequestLimitWrapper requestLimitWrapper() {
            return new RequestLimitWrapper();
        }

        @Bean
        DemoService demoService() {
            return new DemoService();
        }

        @EventListener
        public void on(AopEvent event) {
            events.add(event);
        }
    }

    @AfterEach
    void reset() {
        RequestContextHolder.resetRequestAttributes();
        SecurityContextHolder.clearContext();
    }

    /**
     * Binds a mock request to the current thread; the aspects read the remote address, the
     * User-Agent header and the X-Device-Id header from it.
     */
    private static void request(String ip) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr(ip);
        request.addHeader("User-Agent", "ua");
        request.addHeader("X-Device-Id", "d1");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @Test
    void emitEventPublishesAopEventWithRequestInfo() {
        // Each test builds and closes its own context.
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Config.class)) {
            request("10.0.0.1");
            assertThat(ctx.getBean(DemoService.class).greet("bob")).isEqualTo("hi bob");
            List<AopEvent> events = ctx.getBean(Config.class).events;
            assertThat(events).hasSize(1);
            AopEvent e = events.get(0);
            assertThat(e.getName()).isEqualTo("x");
            assertThat(e.getArgs()).containsExactly("bob");
            assertThat(e.getResult()).isEqualTo("hi bob");
            assertThat(List.of(e.getIpAddress(), e.getUserAgent(), e.getDeviceId())).containsExactly("10.0.0.1", "ua", "d1");
        }
    }

    @Test
    void requestLimitRefusesCallPastCountWithinWindow() throws Exception {
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Config.class)) {
            DemoService service = ctx.getBean(DemoService.class);
            request("10.0.0.2");
            service.limited();
            service.limited();
            assertThatThrownBy(service::limited).isInstanceOf(BusinessException.class).hasMessage("too_many_requests");
            // A different IP has its own count and still passes.
            request("10.0.0.3");
            assertThat(service.limited()).isEqualTo("ok");
            Thread.sleep(1100);
            request("10.0.0.2");
            assertThat(service.limited()).isEqualTo("ok");
        }
    }

    @Test
    void asyncHandlerLogsMethodParamsAndUser() throws Exception {
        // Cast to the Logback logger so a ListAppender can capture its events.
        Logger logger = (Logger) LoggerFactory.getLogger(SimpleAsyncUncaughtExceptionHandlerPlus.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        LoginUserDto user = new LoginUserDto();
        user.setId(42L);
        // The principal is a LoginUserDto with id 42, which the handler reports as the current
        // user id.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(user, null));
        try {
            // The trailing arguments "bob" and a one-entry map are logged as the JSON array
            // ["bob",{"k":1}].
            new SimpleAsyncUncaughtExceptionHandlerPlus(new ObjectMapper()).handleUncaughtException(
                    new IllegalStateException("boom"), DemoService.class.getMethod("greet", String.class), "bob", Map.of("k", 1));
        } finally {
            // Detached in finally so the appender never stays on the shared logger.
            logger.detachAppender(appender);
        }
        String message = appender.list.get(0).getFormattedMessage();
        assertThat(message).contains("DemoService.greet(java.lang.String)", "[\"bob\",{\"k\":1}]", "Curr User Id   : 42");
        // The exception is attached to the log event as its throwable, not only written into the
        // text.
        assertThat(appender.list.get(0).getThrowableProxy().getMessage()).isEqualTo("boom");
    }
}
