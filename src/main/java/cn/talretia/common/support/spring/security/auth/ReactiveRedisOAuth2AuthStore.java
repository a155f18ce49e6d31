/*
 * Keeps OAuth2Authorization objects in Redis reactively through two templates, a String one for
 * token keys and an Object one for authorizations. findByToken follows a token key to its
 * authorization and confirms that the token belongs to it; autoRenewalAccessToken extends a nearly
 * expired access token and writes the authorization and its token keys back through save, with
 * TTLs derived from token expiries.
 */
package cn.talretia.common.support.spring.security.auth;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.data.redis.connection.ReactiveRedisConnectionFactory;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.core.OAuth2TokenIntrospectionClaimNames;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;

import reactor.core.publisher.Mono;

/**
 * <p>Description: OAuth2Authorization的响应式Redis存取</p>
 * Redis结构：
 * <ul>
 *     <li>{@code oauth2:token:<令牌值>} → 授权ID（String），随该令牌过期</li>
 *     <li>{@code oauth2:authorization:<授权ID>} → JDK序列化的OAuth2Authorization，随其最晚过期的令牌过期</li>
 * </ul>
 */
public class ReactiveRedisOAuth2AuthStore {

    public static final String TOKEN_PREFIX = "oauth2:token:";
    public static final String AUTHORIZATION_PREFIX = "oauth2:authorization:";

    private final ReactiveRedisTemplate<String, String> stringRedisTemplate;
    private final ReactiveRedisTemplate<String, Object> redisTemplate;

    public ReactiveRedisOAuth2AuthStore(ReactiveRedisConnectionFactory connectionFactory, RedisSerializationContext<String, String> stringContext, RedisSerializationContext<String, Object> objectContext) {
        this.stringRedisTemplate = new ReactiveRedisTemplate<>(connectionFactory, stringContext);
        this.redisTemplate = new ReactiveRedisTemplate<>(connectionFactory, objectContext);
    }

    /**
     * 按令牌值查找授权，tokenType为null时匹配任意令牌
     */
    public Mono<OAuth2Authorization> findByToken(String token, OAuth2TokenType tokenType) {
        // Empty when the token key is missing or expired, the authorization key is gone, or
        // matchesToken rejects it; a stored value of another class makes cast signal
        // ClassCastException.
        return stringRedisTemplate.opsForValue().get(TOKEN_PREFIX + token)
                .flatMap(authorizationId -> redisTemplate.opsForValue().get(AUTHORIZATION_PREFIX + authorizationId))
                .cast(OAuth2Authorization.class)
                .filter(authorization -> matchesToken(authorization, token, tokenType));
    }

    /**
     * 访问令牌剩余不足timeoutSeconds秒时，按其原有效期从现在起续期并存回
     */
    public Mono<OAuth2Authorization> autoRenewalAccessToken(OAuth2Authorization authorization, int timeoutSeconds) {
        OAuth2Authorization.Token<OAuth2AccessToken> accessToken = authorization.getAccessToken();
        OAuth2AccessToken token = accessToken.getToken();
        Instant now = Instant.now();
        // Returned unchanged and not written when either timestamp is missing or more than
        // timeoutSeconds remain; with 300 seconds, a token expiring in 10 minutes is left as is.
        if (token.getIssuedAt() == null || token.getExpiresAt() == null || token.getExpiresAt().isAfter(now.plusSeconds(timeoutSeconds))) {
            return Mono.just(authorization);
        }
        // The new expiry is now plus the original lifetime: a 30-minute token renewed with 4
        // minutes left now expires 30 minutes from now, while issuedAt stays as it was.
        Instant expiresAt = now.plus(Duration.between(token.getIssuedAt(), token.getExpiresAt()));
        OAuth2AccessToken renewedToken = new OAuth2AccessToken(token.getTokenType(), token.getTokenValue(), token.getIssuedAt(), expiresAt, token.getScopes());
        // Copies the claims so the original authorization's map is untouched, then sets exp to the
        // new expiry.
        Map<String, Object> claims = new HashMap<>(accessToken.getClaims() == null ? Map.of() : accessToken.getClaims());
        claims.put(OAuth2TokenIntrospectionClaimNames.EXP, expiresAt);
        OAuth2Authorization renewed = OAuth2Authorization.from(authorization)
                .token(renewedToken, metadata -> metadata.put(OAuth2Authorization.Token.CLAIMS_METADATA_NAME, claims))
                .build();
        return save(renewed).thenReturn(renewed);
    }

    private Mono<Boolean> save(OAuth2Authorization authorization) {
        OAuth2Authorization.Token<OAuth2RefreshToken> refreshToken = authorization.getRefreshToken();
        // The authorization key must outlive every token key pointing at it, so its expiry is the
        // later of the access and refresh token expiries.
        Instant expiresAt = Stream.of(authorization.getAccessToken(), refreshToken)
                .filter(token -> token != null && token.getToken().getExpiresAt() != null)
                .map(token -> token.getToken().getExpiresAt())
                .max(Instant::compareTo)
                .orElse(Instant.now());
        Mono<Boolean> saveAuthorization = redisTemplate.opsForValue().set(AUTHORIZATION_PREFIX + authorization.getId(), authorization, ttl(expiresAt));
        // The token value is unchanged on renewal, so this overwrites the same token key with the
        // new TTL.
        Mono<Boolean> saveAccessToken = saveToken(authorization.getId(), authorization.getAccessToken().getToken());
        Mono<Boolean> saveRefreshToken = refreshToken == null ? Mono.just(true) : saveToken(authorization.getId(), refreshToken.getToken());
        // Mono.zip subscribes to all three writes and emits true only if each one reported true.
        return Mono.zip(saveAuthorization, saveAccessToken, saveRefreshToken).map(result -> result.getT1() && result.getT2() && result.getT3());
    }

    private Mono<Boolean> saveToken(String authorizationId, OAuth2Token token) {
        String key = TOKEN_PREFIX + token.getTokenValue();
        return token.getExpiresAt() == null
                ? stringRedisTemplate.opsForValue().set(key, authorizationId)
                : stringRedisTemplate.opsForValue().set(key, authorizationId, ttl(token.getExpiresAt()));
    }

    private static Duration ttl(Instant expiresAt) {
        Duration ttl = Duration.between(Instant.now(), expiresAt);
        // Redis rejects a non-positive expiry, so an instant at or before now becomes one second.
        return ttl.isNegative() || ttl.isZero() ? Duration.ofSeconds(1) : ttl;
    }

    private static boolean matchesToken(OAuth2Authorization authorization, String token, OAuth2TokenType tokenType) {
        OAuth2Authorization.Token<?> found = authorization.getToken(token);
        if (found == null || tokenType == null) {
            // A null tokenType accepts any token this authorization holds with that value.
            return found != null;
        }
        if (OAuth2TokenType.ACCESS_TOKEN.equals(tokenType)) {
            return found.getToken() instanceof OAuth2AccessToken;
        }
        // Any token type other than access or refresh yields false.
        return OAuth2TokenType.REFRESH_TOKEN.equals(tokenType) && found.getToken() instanceof OAuth2RefreshToken;
    }
}
