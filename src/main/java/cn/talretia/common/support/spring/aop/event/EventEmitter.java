package cn.talretia.common.support.spring.aop.event;

/**
 * 自定义事件发布接口
 *
 */
public interface EventEmitter {

    /**
     * 发布事件
     *
     * @param aopEvent 自定义事件
     */
    void publishEvent(AopEvent aopEvent);
}
