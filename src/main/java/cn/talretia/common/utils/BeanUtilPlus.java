/*
 * Copies bean properties between objects, using Spring BeanUtils for typed copies and Commons
 * BeanUtils for map population.
 */
package cn.talretia.common.utils;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.springframework.beans.BeanUtils;

/**
 * bean工具类
 * spring
 *
 */
@SuppressWarnings({"unused", "deprecation"})
public class BeanUtilPlus {
    /**
     * 转换指定类型
     *
     * @param source  待转换对象
     * @param destType 目标class
     * @return 目标实例
     */
    public static <T> T copyAs(Object source, Class<T> destType) {
        if (source == null || destType == null) {
            return null;
        }
        try {
            // getConstructor finds only a public no-argument constructor, so the target type must
            // declare one.
            T dest = destType.getConstructor().newInstance();
            BeanUtils.copyProperties(source, dest);
            return dest;
        } catch (Exception e) {
            // Reflection and copy failures are rethrown unchecked, with the original exception as
            // the cause.
            throw new RuntimeException(e);
        }
    }

    // Sets the properties named by the map keys, converting values where Commons BeanUtils can.
    public static void populate(Object bean, Map<String, ?> properties) throws InvocationTargetException, IllegalAccessException {
        org.apache.commons.beanutils.BeanUtils.populate(bean, properties);
    }
}
