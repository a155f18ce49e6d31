/*
 * Captures the ApplicationContext in a static field when Spring creates this component, so objects
 * outside the container can look beans up by type.
 */
package cn.talretia.common.support;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

/**
 * 持有Spring上下文，供非Spring管理的对象取Bean
 */
@Component
public class SpringContextUtils implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        // Static so getBean works without an instance; it stays null until Spring has processed
        // this bean.
        SpringContextUtils.applicationContext = applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        // Calling before then fails with NullPointerException; Spring throws when no bean, or more
        // than one, matches the type.
        return applicationContext.getBean(clazz);
    }
}
