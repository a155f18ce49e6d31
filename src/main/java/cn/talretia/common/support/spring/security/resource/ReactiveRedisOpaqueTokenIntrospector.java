/*
 * Resolves a bearer token to a principal by looking it up as an access token in Redis, through a
 * ReactiveRedisOAuth2AuthStore that the constructor builds. The lookup, activity check, renewal
 * and mapping run as one Mono chain in introspect, and an empty result at any step becomes a
 * BadOpaqueTokenException. Client-credentials authorizations are mapped from their stored
 * attributes. Every other grant type is mapped from the login user stored under the Principal
 * class name.
 */
package cn.talretia.common.support.spring.security.resource;

import cn.talretia.common.model.spring.AuthorityDto;
import cn.talretia.common.model.spring.security.LoginOauth2UserDto;
import cn.talretia.common.model.spring.security.LoginUserDto;
import cn.talretia.common.support.spring.security.auth.ReactiveRedisOAuth2AuthStore;
import cn.talretia.common.utils.BeanUtilPlus;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.redis.connection.ReactiveRedisConnectionFactory;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.resource.InvalidBearerTokenException;
import org.springframework.security.oauth2.server.resource.introspection.BadOpaqueTokenException;
import org.springframework.security.oauth2.server.resource.introspection.ReactiveOpaqueTokenIntrospector;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Redis 实现
 *
 */
@Component
public class ReactiveRedisOpaqueTokenIntrospector implements ReactiveOpaqueTokenIntrospector {

    /**
     * Built once in the constructor and used for both the lookup and the renewal, so both read and
     * write Redis with the same serializers.
     */
    private final ReactiveRedisOAuth2AuthStore reactiveRedisOAuth2AuthStore;

    /**
     * Values and hash values use JDK serialization, so every object the store writes must be
     * Serializable, while keys and hash keys are plain strings.
     */
    public ReactiveRedisOpaqueTokenIntrospector(ReactiveRedisConnectionFactory connectionFactory) {
        RedisSerializer<Object> javaSerializer = RedisSerializer.java();
        RedisSerializer<String> stringSerializer = RedisSerializer.string();
        RedisSerializationContext.RedisSerializationContextBuilder<String, Object> builder = RedisSerializationContext.newSerializationContext();
        builder.key(stringSerializer);
        builder.value(javaSerializer);
        builder.hashKey(stringSerializer);
        builder.hashValue(javaSerializer);

        // The store gets a pure string context as well as the mixed one built above.
        this.reactiveRedisOAuth2AuthStore = new ReactiveRedisOAuth2AuthStore(connectionFactory, RedisSerializationContext.string(), builder.build());
    }

    @Override
    public Mono<OAuth2AuthenticatedPrincipal> introspect(String token) {
        // Only access tokens are looked up. Unknown tokens (a refresh token among them) and
        // inactive access tokens both end as an empty Mono, so both surface as the
        // BadOpaqueTokenException at the end of the chain rather than as different errors.
        return reactiveRedisOAuth2AuthStore.findByToken(token, OAuth2TokenType.ACCESS_TOKEN)
                .filter(oauth2Authorization -> oauth2Authorization.getAccessToken().isActive())
                .flatMap(oauth2Authorization -> reactiveRedisOAuth2AuthStore.autoRenewalAccessToken(oauth2Authorization, 300))
                .map(oauth2Authorization -> {
                    // Renewal runs only after the activity filter, so an inactive token is never
                    // renewed; claims are read from the authorization the store returned after
                    // renewal.
                    Map<String, Object> claims = oauth2Authorization.getAccessToken().getClaims();
                    // Grant types are compared by string value, and any grant other than client
                    // credentials takes the else branch, which needs a stored login user.
                    if (oauth2Authorization.getAuthorizationGrantType().getValue().equals(AuthorizationGrantType.CLIENT_CREDENTIALS.getValue())) {
                        LoginOauth2UserDto loginOauth2UserDto = new LoginOauth2UserDto();
                        // A client has no login user, so the principal name serves as both
                        // username and login username, and all account flags are set to true.
                        loginOauth2UserDto.setUsername(oauth2Authorization.getPrincipalName());
                        loginOauth2UserDto.setAttributes(claims);
                        loginOauth2UserDto.setUserType("C");
                        loginOauth2UserDto.setAccountNonExpired(true);
                        loginOauth2UserDto.setAccountNonLocked(true);
                        loginOauth2UserDto.setCredentialsNonExpired(true);
                        loginOauth2UserDto.setEnabled(true);
                        loginOauth2UserDto.setLoginUsername(oauth2Authorization.getPrincipalName());
                        // When the extension info or authority attribute is absent, an empty map
                        // or list is used, so the DTO does not receive null from a missing key.
                        loginOauth2UserDto.setExtInfo((Map<String, Object>) oauth2Authorization.getAttributes().getOrDefault("_YQFW_CLIENT_EXT_INFO_KEY_", new HashMap<>()));

                        List<AuthorityDto> authorityDtoList = (List<AuthorityDto>) oauth2Authorization.getAttributes().getOrDefault("_YQFW_CLIENT_AUTHORITY_KEY_", new ArrayList<>());
                        loginOauth2UserDto.setAuthorities(authorityDtoList);

                        return loginOauth2UserDto;
                    } else {
                        UsernamePasswordAuthenticationToken up = oauth2Authorization.getAttribute(Principal.class.getName());
                        if (up == null) {
                            // Thrown inside map, this becomes an error signal rather than an empty
                            // Mono, so switchIfEmpty does not replace it and the caller sees
                            // InvalidBearerTokenException.
                            throw new InvalidBearerTokenException("token principal not found");
                        }
                        LoginUserDto loginUserDto = (LoginUserDto) up.getPrincipal();
                        // copyAs builds a new LoginOauth2UserDto and copies matching bean
                        // properties from the stored user, then its attributes are replaced by the
                        // token claims.
                        LoginOauth2UserDto loginOauth2UserDto = BeanUtilPlus.copyAs(loginUserDto, LoginOauth2UserDto.class);
                        loginOauth2UserDto.setAttributes(claims);

                        return loginOauth2UserDto;
                    }
                })
                .cast(OAuth2AuthenticatedPrincipal.class)
                .switchIfEmpty(Mono.error(new BadOpaqueTokenException("Provided token isn't active!!")));
    }
}
