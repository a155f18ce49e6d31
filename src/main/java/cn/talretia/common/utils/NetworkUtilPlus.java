/*
 * Reads client-origin details from a servlet request. The IP lookup falls back from proxy headers
 * to the socket's remote address. User agent and device id are raw header values and are null when
 * the header is absent.
 */
package cn.talretia.common.utils;

import jakarta.servlet.http.HttpServletRequest;

/**
 * 请求来源信息工具
 */
public class NetworkUtilPlus {

    public static final String DEVICE_ID_HEADER = "X-Device-Id";

    private NetworkUtilPlus() {
        //this is a util class
    }

    /**
     * 客户端IP：X-Forwarded-For的第一个地址，其次X-Real-IP，最后是连接的远端地址
     */
    public static String getIpAddress(HttpServletRequest request) {
        String forwardedFor = request.getHeader("X-Forwarded-For");
        if (StringUtilPlus.isNotBlank(forwardedFor)) {
            // For a header "a, b, c" only "a" is returned, trimmed. A header without a comma is
            // returned whole, trimmed.
            return StringUtilPlus.substringBefore(forwardedFor, ",").trim();
        }
        String realIp = request.getHeader("X-Real-IP");
        return StringUtilPlus.isNotBlank(realIp) ? realIp.trim() : request.getRemoteAddr();
    }

    public static String getUserAgent(HttpServletRequest request) {
        return request.getHeader("User-Agent");
    }

    public static String getDeviceId(HttpServletRequest request) {
        return request.getHeader(DEVICE_ID_HEADER);
    }
}
