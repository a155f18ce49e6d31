/*
 * Intercepts methods that carry EmitEvent inside @Service classes. After each normal return it
 * builds an AopEvent from the annotation value, the call arguments and the result, then hands it
 * to the injected EventEmitter. When the call runs on a servlet request thread, client IP, user
 * agent and device id are read from that request through NetworkUtilPlus. Otherwise those fields
 * stay unset.
 */
package cn.talretia.common.support.spring.aop.event;

import cn.talretia.common.utils.NetworkUtilPlus;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 拦截emitEvent注解的方法，并发布自定义事件
 *
 */
@Aspect
@Order(value = 100)
public class EmitEventWrapper {
    private static final Logger log = LoggerFactory.getLogger(EmitEventWrapper.class);

    private final EventEmitter eventEmitter;

    public EmitEventWrapper(EventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    @Pointcut("within(@org.springframework.stereotype.Service *)")
    public void service() {
    }

    @Pointcut(value = "@annotation(event)", argNames = "event")
    public void emitEvent(EmitEvent event) {
    }

    @AfterReturning(value = "service() && emitEvent(event)", returning = "result", argNames = "joinPoint,event,result")
    public void afterReturn(JoinPoint joinPoint, EmitEvent event, Object result) {
        log.info("======EmitEventWrapper afterReturn=======");
        AopEvent aopEvent = new AopEvent();
        aopEvent.setName(event.value());
        aopEvent.setArgs(joinPoint.getArgs());
        aopEvent.setResult(result);
        // Null when no request is bound to the current thread.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attributes != null) {
            aopEvent.setIpAddress(NetworkUtilPlus.getIpAddress(attributes.getRequest()));
            aopEvent.setUserAgent(NetworkUtilPlus.getUserAgent(attributes.getRequest()));
            aopEvent.setDeviceId(NetworkUtilPlus.getDeviceId(attributes.getRequest()));
        }
        eventEmitter.publishEvent(aopEvent);
    }
}
