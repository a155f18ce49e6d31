/*
 * Publishes each AopEvent through Spring's ApplicationEventPublisher, so application listeners for
 * AopEvent receive it, synchronously by default.
 */
package cn.talretia.common.support.spring.aop.event;

import org.springframework.context.ApplicationEventPublisher;

/**
 * 使用Spring的事件机制实现事件发布
 *
 */
public class SpringEventEmitter implements EventEmitter {

    private final ApplicationEventPublisher publisher;

    public SpringEventEmitter(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void publishEvent(AopEvent aopEvent) {
        this.publisher.publishEvent(aopEvent);
    }
}
