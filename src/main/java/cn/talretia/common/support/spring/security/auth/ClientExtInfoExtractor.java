/*
 * Contract that supplies extra attribute entries for a given client id.
 */
package cn.talretia.common.support.spring.security.auth;

import java.util.Map;

/**
 * 客户端信息扩展提取器
 */
public interface ClientExtInfoExtractor {
    Map<String, Object> extInfo(String clientId);
}
