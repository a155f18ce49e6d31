/*
 * Serializable token response that holds an access token and a refresh token, each an
 * OAuth2TokenDto with its own value and expiry.
 */
package cn.talretia.common.model.spring.security;

import java.io.Serializable;

public class OAuth2TokenRspDto implements Serializable {

    private static final long serialVersionUID = 5860712668969297864L;

    private OAuth2TokenDto accessToken;

    /**
     * Can stay null when no refresh token is set, because nothing here requires it to be present.
     */
    private OAuth2TokenDto refreshToken;

    public OAuth2TokenDto getAccessToken() {
        return accessToken;
    }

    public OAuth2TokenDto getRefreshToken() {
        return refreshToken;
    }

    public void setAccessToken(final OAuth2TokenDto accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(final OAuth2TokenDto refreshToken) {
        this.refreshToken = refreshToken;
    }
}
