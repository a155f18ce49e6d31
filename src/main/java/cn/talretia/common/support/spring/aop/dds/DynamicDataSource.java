package cn.talretia.common.support.spring.aop.dds;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 动态数据源注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface DynamicDataSource {
    /**
     * 配置文件中数据源key
     *
     * @return 数据源key
     */
    String dataSourceKey();
}
