/*
 * Mutable carrier of one emitted event: its name, the method's arguments and return value, and the
 * client's IP address, user agent and device id.
 */
package cn.talretia.common.support.spring.aop.event;

/**
 * EmitEvent注解方法发布的事件：事件名、参数、返回值及请求来源
 */
public class AopEvent {

    private String name;

    private Object[] args;

    private Object result;

    private String ipAddress;

    private String userAgent;

    private String deviceId;

    public String getName() {
        return name;
    }

    public Object[] getArgs() {
        return args;
    }

    public Object getResult() {
        return result;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * The array is kept by reference, so later changes to its elements show through getArgs.
     */
    public void setArgs(final Object[] args) {
        this.args = args;
    }

    public void setResult(final Object result) {
        this.result = result;
    }

    public void setIpAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }
}
