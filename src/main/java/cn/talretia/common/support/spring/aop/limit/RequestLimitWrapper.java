/*
 * Around advice on RequestLimit-annotated methods of @Service classes that counts calls per method
 * signature and client IP in fixed windows, and proceeds only while the count stays within the
 * annotation's limit. Counts live in this instance's map, so each application instance limits on
 * its own.
 */
package cn.talretia.common.support.spring.aop.limit;

import cn.talretia.common.exception.BusinessException;
import cn.talretia.common.utils.NetworkUtilPlus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 拦截RequestLimit注解的service方法，按方法及客户端IP在内存中计数限流
 * 1. 请求之外的调用共用一个计数
 * 2. 时长内超过次数的调用抛出BusinessException("too_many_requests")
 */
@Aspect
@Order(50)
public class RequestLimitWrapper {

    private static final Logger log = LoggerFactory.getLogger(RequestLimitWrapper.class);

    /**
     * key -> {窗口开始毫秒, 次数}
     */
    private final Map<String, long[]> counters = new ConcurrentHashMap<>();

    public RequestLimitWrapper() {
    }

    @Pointcut("within(@org.springframework.stereotype.Service *)")
    public void service() {
    }

    @Pointcut(value = "@annotation(limit)", argNames = "limit")
    public void requestLimit(RequestLimit limit) {
    }

    @Around(value = "service() && requestLimit(limit)", argNames = "proceedingJoinPoint,limit")
    public Object around(ProceedingJoinPoint proceedingJoinPoint, RequestLimit limit) throws Throwable {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        String client = attributes != null ? NetworkUtilPlus.getIpAddress(attributes.getRequest()) : "-";
        // toLongString includes the parameter types, so overloaded methods get separate counters.
        String key = proceedingJoinPoint.getSignature().toLongString() + "@" + client;
        long now = System.currentTimeMillis();
        // compute runs atomically per key, so concurrent calls lose no increment, and the fresh
        // array it returns is not altered by later calls.
        long[] counter = counters.compute(key, (k, v) -> {
            if (v == null || now - v[0] >= limit.seconds() * 1000L) {
                return new long[]{now, 1};
            }
            return new long[]{v[0], v[1] + 1};
        });
        // With seconds 10 and count 2, calls at 0 s and 3 s pass, a call at 5 s reaches 3 and
        // throws, and a call at 10 s starts a new window at 1; rejected calls still count.
        if (counter[1] > limit.count()) {
            log.warn("======RequestLimitWrapper[{}] too many requests=======", key);
            throw new BusinessException("too_many_requests");
        }
        return proceedingJoinPoint.proceed();
    }
}
