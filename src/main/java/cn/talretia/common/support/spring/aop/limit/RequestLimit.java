package cn.talretia.common.support.spring.aop.limit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自定义限流
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface RequestLimit {

    /**
     * 次数
     */
    int count() default 5;

    /**
     * 时长（秒）
     */
    int seconds() default 60;

}
