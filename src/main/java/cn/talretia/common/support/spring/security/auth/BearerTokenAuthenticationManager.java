/*
 * Resolves an opaque bearer token against the stored OAuth2 authorizations and builds an
 * authenticated BearerTokenAuthentication. authenticate looks the token up as an access token and
 * requires it to be active. It then rebuilds an access token with the stored issue and expiry
 * times and takes the login user from the Principal attribute saved with the authorization. Each
 * failed check throws InvalidBearerTokenException.
 */
package cn.talretia.common.support.spring.security.auth;

import cn.talretia.common.model.spring.security.LoginOauth2UserDto;
import cn.talretia.common.model.spring.security.LoginUserDto;
import cn.talretia.common.utils.BeanUtilPlus;

import java.security.Principal;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2TokenIntrospectionClaimNames;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.resource.InvalidBearerTokenException;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthenticationToken;

/**
 * <p>Title: BearerTokenAuthenticationManager</p>
 * <p>Description: token检查处理器</p>
 */
public class BearerTokenAuthenticationManager implements AuthenticationManager {

    private final OAuth2AuthorizationService oauth2AuthorizationService;

    public BearerTokenAuthenticationManager(OAuth2AuthorizationService oauth2AuthorizationService) {
        this.oauth2AuthorizationService = oauth2AuthorizationService;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The cast assumes only BearerTokenAuthenticationToken instances are passed in; any other
        // Authentication type throws ClassCastException.
        BearerTokenAuthenticationToken bearerToken = (BearerTokenAuthenticationToken) authentication;

        //检查token是否存在（只查访问令牌，刷新令牌不能当作访问令牌）
        OAuth2Authorization oAuth2Authorization = oauth2AuthorizationService.findByToken(bearerToken.getToken(), OAuth2TokenType.ACCESS_TOKEN);
        if (oAuth2Authorization == null) {
            throw new InvalidBearerTokenException("Token not found!");
        }

        //检查token是否有效（未过期、未失效）
        OAuth2Authorization.Token<OAuth2AccessToken> storedAccessToken = oAuth2Authorization.getAccessToken();
        if (storedAccessToken == null || !storedAccessToken.isActive()) {
            throw new InvalidBearerTokenException("Token is not active!");
        }

        //构造访问令牌及声明
        Instant iat = storedAccessToken.getToken().getIssuedAt();
        Instant exp = storedAccessToken.getToken().getExpiresAt();
        // The token value is the one the client presented, paired with the stored timestamps.
        OAuth2AccessToken accessToken = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, bearerToken.getToken(), iat, exp);

        // Only exp and iat are placed in the claims that later become the user's attributes.
        Map<String, Object> claims = new HashMap<>();
        claims.put(OAuth2TokenIntrospectionClaimNames.EXP, exp);
        claims.put(OAuth2TokenIntrospectionClaimNames.IAT, iat);

        // The user is read from the authorization attribute keyed by Principal's class name; it
        // must be a UsernamePasswordAuthenticationToken whose principal is a LoginUserDto, or the
        // casts throw ClassCastException.
        UsernamePasswordAuthenticationToken up = oAuth2Authorization.getAttribute(Principal.class.getName());
        if (up == null) {
            throw new InvalidBearerTokenException("Token principal not found!");
        }

        LoginUserDto loginUserDto = (LoginUserDto) up.getPrincipal();
        LoginOauth2UserDto loginOauth2UserDto = BeanUtilPlus.copyAs(loginUserDto, LoginOauth2UserDto.class);
        loginOauth2UserDto.setAttributes(claims);
        // Authorities come from the stored LoginUserDto, not from the copied object.
        return new BearerTokenAuthentication(loginOauth2UserDto, accessToken, loginUserDto.getAuthorities());
    }

}
