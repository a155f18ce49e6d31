/*
 * Adds the OAuth2 principal view to LoginUserDto: attributes holds the token's claims as set, and
 * getName reports the inherited username.
 */
package cn.talretia.common.model.spring.security;

import java.util.Map;

import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;

/**
 * OAuth2令牌对应的登录用户，attributes为令牌声明
 */
public class LoginOauth2UserDto extends LoginUserDto implements OAuth2AuthenticatedPrincipal {

    private static final long serialVersionUID = 3817407362920436417L;

    private Map<String, Object> attributes;

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(final Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String getName() {
        // Delegates to getUsername, so the name stays null until setUsername is called.
        return getUsername();
    }
}
