/*
 * Per-thread stack of data-source keys: push on entering a switched scope and poll on leaving it,
 * while peek gives the innermost key or null when none is set.
 */
package cn.talretia.common.support.spring.aop.dds;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 当前线程的数据源key栈，嵌套切换时后进先出
 */
public class DynamicDataSourceContextHolder {

    private static final ThreadLocal<Deque<String>> KEY_HOLDER = ThreadLocal.withInitial(ArrayDeque::new);

    private DynamicDataSourceContextHolder() {
    }

    public static void push(String key) {
        KEY_HOLDER.get().push(key);
    }

    /**
     * 移除栈顶key，栈空时清理线程变量
     */
    public static void poll() {
        Deque<String> keys = KEY_HOLDER.get();
        keys.poll();
        if (keys.isEmpty()) {
            // Dropping the ThreadLocal when empty stops pooled threads from keeping the deque; a
            // later get creates a fresh one.
            KEY_HOLDER.remove();
        }
    }

    public static String peek() {
        return KEY_HOLDER.get().peek();
    }
}
