/*
 * Serializable pair of a token string and its expiry time, used for both the access token and the
 * refresh token in OAuth2TokenRspDto.
 */
package cn.talretia.common.model.spring.security;

import java.io.Serializable;
import java.time.LocalDateTime;

public class OAuth2TokenDto implements Serializable {

    private static final long serialVersionUID = 8959563973735689461L;

    private String tokenValue;

    /**
     * LocalDateTime carries no zone, so the caller of the setter decides which zone the expiry is
     * in.
     */
    private LocalDateTime expiration;

    public String getTokenValue() {
        return tokenValue;
    }

    public LocalDateTime getExpiration() {
        return expiration;
    }

    public void setTokenValue(final String tokenValue) {
        this.tokenValue = tokenValue;
    }

    public void setExpiration(final LocalDateTime expiration) {
        this.expiration = expiration;
    }
}
