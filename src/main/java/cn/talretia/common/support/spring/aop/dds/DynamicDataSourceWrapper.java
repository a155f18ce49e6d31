/*
 * Aspect that runs a @Service method annotated with DynamicDataSource under that annotation's data
 * source key. The key is pushed onto DynamicDataSourceContextHolder before the call and polled in
 * finally, so each push is paired with a poll whether the method returns or throws. Exceptions are
 * logged and rethrown unchanged.
 */
package cn.talretia.common.support.spring.aop.dds;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

/**
 * 动态数据源切换包裹
 * 1. 用于需要切换数据源的service方法
 * 2. 内部进行的数据源切换都向外层抛出异常，罩在try {...} catch(Exception e) {...}中
 */
@Aspect
@Order(200)
public class DynamicDataSourceWrapper {

    private static final Logger log = LoggerFactory.getLogger(DynamicDataSourceWrapper.class);

    public DynamicDataSourceWrapper() {
    }

    @Pointcut("within(@org.springframework.stereotype.Service *)")
    public void service() {
    }

    @Pointcut(value = "@annotation(dds)", argNames = "dds")
    public void dynamicDataSource(DynamicDataSource dds) {
    }

    @Around(value = "service() && dynamicDataSource(dds)", argNames = "proceedingJoinPoint,dds")
    public Object around(ProceedingJoinPoint proceedingJoinPoint, DynamicDataSource dds) throws Throwable {
        String ddsKey = dds.dataSourceKey();
        log.info("======DynamicDataSourceWrapper[{}] around start=======", ddsKey);
        // The push has to come before proceed so that the data source lookups made during the call
        // see this key.
        DynamicDataSourceContextHolder.push(ddsKey);
        try {
            Object result = proceedingJoinPoint.proceed();
            log.info("======DynamicDataSourceWrapper[{}] around end=======", ddsKey);
            return result;
        } catch (Throwable throwable) {
            log.info("======DynamicDataSourceWrapper[{}] around throwable=======", ddsKey);
            throw throwable;
        } finally {
            log.info("======DynamicDataSourceWrapper[{}] around finally=======", ddsKey);
            // Polling in finally keeps the key from staying behind for later work on the thread
            // after a throw.
            DynamicDataSourceContextHolder.poll();
        }
    }
}
