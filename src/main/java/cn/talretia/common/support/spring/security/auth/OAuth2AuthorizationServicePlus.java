package cn.talretia.common.support.spring.security.auth;

import java.util.Map;

import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;

/**
 * <p>Title: OAuth2AuthorizationServicePlus.java</p>
 * <p>Description: OAuth2关联服务增强</p>
 */
public interface OAuth2AuthorizationServicePlus extends OAuth2AuthorizationService, OAuth2AuthorizationConsentService {

    /**
     * 获取此用户此客户端被纳入管理中的认证信息
     *
     * @param principalName get authorizations for this principal
     * @param clientId      client here
     * @return attr
     */
    Map<String, Object> getAll(String principalName, String clientId);

    /**
     * 自动更新token和claim
     *
     * @param auth2Authorization auth2Authorization
     * @param timeoutSeconds     timeoutSeconds
     * @return OAuth2Authorization
     */
    OAuth2Authorization autoRenewalAccessToken(OAuth2Authorization auth2Authorization, int timeoutSeconds);

    /**
     * 移除某用户某客户端所有令牌
     *
     * @param principalName username here
     * @param clientId      client here
     */
    void removeAll(String principalName, String clientId);

    /**
     * 移除某用户某客户端最旧令牌
     *
     * @param principalName username here
     * @param clientId      clientId here
     * @param keepNum       给客户端保留最新令牌数
     */
    void removeEarliest(String principalName, String clientId, int keepNum);
}
