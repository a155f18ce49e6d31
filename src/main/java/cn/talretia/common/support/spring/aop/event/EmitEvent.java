/*
 * Marks a method whose normal return should publish a named event carrying its arguments and
 * return value.
 */
package cn.talretia.common.support.spring.aop.event;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自定义事件发布，事件对象包含请求参数和方法返回值
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface EmitEvent {

    // Becomes the event name set on the AopEvent.
    String value();

}
