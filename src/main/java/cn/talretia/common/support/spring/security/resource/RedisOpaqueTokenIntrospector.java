/*
 * Blocking counterpart of the reactive introspector. It looks a bearer token up as an access token
 * through an OAuth2AuthorizationServicePlus, rejects missing or inactive tokens, renews the
 * authorization and maps it to a LoginOauth2UserDto. Client-credentials authorizations are built
 * from their stored attributes, and other grant types copy the login user stored under the
 * Principal class name. Unlike the reactive version it is not a component, and the caller supplies
 * its service.
 */
package cn.talretia.common.support.spring.security.resource;

import cn.talretia.common.model.spring.AuthorityDto;
import cn.talretia.common.model.spring.security.LoginOauth2UserDto;
import cn.talretia.common.model.spring.security.LoginUserDto;
import cn.talretia.common.support.spring.security.auth.OAuth2AuthorizationServicePlus;
import cn.talretia.common.utils.BeanUtilPlus;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.resource.InvalidBearerTokenException;
import org.springframework.security.oauth2.server.resource.introspection.BadOpaqueTokenException;
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector;

/**
 * Redis 实现
 *
 */
public class RedisOpaqueTokenIntrospector implements OpaqueTokenIntrospector {

    /**
     * Supplies both the lookup and the renewal; which storage backs it is decided by whoever
     * constructs this class.
     */
    private final OAuth2AuthorizationServicePlus authorizationService;

    public RedisOpaqueTokenIntrospector(OAuth2AuthorizationServicePlus authorizationService) {
        this.authorizationService = authorizationService;
    }

    @Override
    public OAuth2AuthenticatedPrincipal introspect(String token) {
        // Only access tokens are looked up, so a refresh token is reported as not found. A missing
        // token and an inactive token raise different exceptions here, while the reactive variant
        // reports both as inactive.
        OAuth2Authorization oauth2Authorization = this.authorizationService.findByToken(token, OAuth2TokenType.ACCESS_TOKEN);
        // A null result means no access token matched; it is checked first because the activity
        // check below dereferences the authorization.
        if (oauth2Authorization == null) {
            throw new InvalidBearerTokenException("Token not found");
        }
        if (!oauth2Authorization.getAccessToken().isActive()) {
            throw new BadOpaqueTokenException("Provided token isn't active");
        }
        // Runs only after both checks pass, so an inactive token is never renewed; the returned
        // authorization replaces the local one, and its claims are the ones exposed.
        oauth2Authorization = this.authorizationService.autoRenewalAccessToken(oauth2Authorization, 300);

        Map<String, Object> claims = oauth2Authorization.getAccessToken().getClaims();
        // Compared by grant type value, so every grant other than client credentials takes the
        // else branch.
        if (oauth2Authorization.getAuthorizationGrantType().getValue().equals(AuthorizationGrantType.CLIENT_CREDENTIALS.getValue())) {
            LoginOauth2UserDto loginOauth2UserDto = new LoginOauth2UserDto();
            loginOauth2UserDto.setUsername(oauth2Authorization.getPrincipalName());
            loginOauth2UserDto.setAttributes(claims);
            loginOauth2UserDto.setUserType("C");
            loginOauth2UserDto.setAccountNonExpired(true);
            loginOauth2UserDto.setAccountNonLocked(true);
            loginOauth2UserDto.setCredentialsNonExpired(true);
            loginOauth2UserDto.setEnabled(true);
            loginOauth2UserDto.setLoginUsername(oauth2Authorization.getPrincipalName());
            // Absent attributes default to an empty map and an empty list rather than null.
            loginOauth2UserDto.setExtInfo((Map<String, Object>) oauth2Authorization.getAttributes().getOrDefault("_YQFW_CLIENT_EXT_INFO_KEY_", new HashMap<>()));

            List<AuthorityDto> authorityDtoList = (List<AuthorityDto>) oauth2Authorization.getAttributes().getOrDefault("_YQFW_CLIENT_AUTHORITY_KEY_", new ArrayList<>());
            loginOauth2UserDto.setAuthorities(authorityDtoList);

            return loginOauth2UserDto;
        } else {
            UsernamePasswordAuthenticationToken up = oauth2Authorization.getAttribute(Principal.class.getName());
            if (up == null) {
                // A grant other than client credentials with no stored login user cannot be
                // mapped, so it is rejected as an invalid bearer token instead of yielding a
                // principal with no user data.
                throw new InvalidBearerTokenException("token principal not found");
            }
            LoginUserDto loginUserDto = (LoginUserDto) up.getPrincipal();
            // Copies matching bean properties into a new DTO, then replaces its attributes with
            // the access token claims.
            LoginOauth2UserDto loginOauth2UserDto = BeanUtilPlus.copyAs(loginUserDto, LoginOauth2UserDto.class);
            loginOauth2UserDto.setAttributes(claims);

            return loginOauth2UserDto;
        }
    }
}
