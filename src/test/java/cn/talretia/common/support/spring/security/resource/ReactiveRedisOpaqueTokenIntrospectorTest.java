package cn.talretia.common.support.spring.security.resource;

import static cn.talretia.common.support.spring.security.auth.ReactiveRedisOAuth2AuthStore.AUTHORIZATION_PREFIX;
import static cn.talretia.common.support.spring.security.auth.ReactiveRedisOAuth2AuthStore.TOKEN_PREFIX;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.talretia.common.model.spring.AuthorityDto;
import cn.talretia.common.model.spring.security.LoginOauth2UserDto;
import cn.talretia.common.model.spring.security.LoginUserDto;

import java.security.Principal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.resource.InvalidBearerTokenException;
import org.springframework.security.oauth2.server.resource.introspection.BadOpaqueTokenException;

class ReactiveRedisOpaqueTokenIntrospectorTest {

    static final AuthorizationGrantType PASSWORD = new AuthorizationGrantType("password");
    static final LettuceConnectionFactory factory = new LettuceConnectionFactory("127.0.0.1", 6379);
    static final ReactiveRedisTemplate<String, String> strings;
    static final ReactiveRedisTemplate<String, Object> objects;
    static final ReactiveRedisOpaqueTokenIntrospector introspector;

    static {
        // The factory must be initialized here, before the templates and the introspector use it,
        // because the static block runs once when the class loads.
        factory.afterPropertiesSet();
        strings = new ReactiveRedisTemplate<>(factory, RedisSerializationContext.string());
        // Values go through Java serialization so the stored OAuth2Authorization reads back as an
        // object, while keys stay plain strings that the string template can delete.
        objects = new ReactiveRedisTemplate<>(factory, RedisSerializationContext.<String, Object>newSerializationContext(RedisSerializer.string())
                .value(RedisSerializer.java()).build());
        introspector = new ReactiveRedisOpaqueTokenIntrospector(factory);
    }

    /**
     * JUnit builds a new test instance for each test method by default, so this list only holds
     * the keys written by the current test.
     */
    final List<String> keys = new ArrayList<>();

    @AfterEach
    void deleteKeys() {
        strings.delete(keys.toArray(String[]::new)).block();
    }

    @AfterAll
    static void closeFactory() {
        factory.destroy();
    }

    /** Stores an authorization whose access token was issued issuedAgo seconds ago and ends in expiresIn seconds; returns the token value. */
    String store(AuthorizationGrantType grant, long issuedAgo, long expiresIn, Map<String, Object> attributes) {
        // A random id keeps keys from different runs apart; the access token value is the id plus
        // "-at" and the refresh token value is the id plus "-rt".
        String id = "it7-" + UUID.randomUUID();
        Instant now = Instant.now();
        // Example: issuedAgo 3500 and expiresIn 100 give a token with a lifetime of 3600 seconds
        // and 100 seconds left.
        OAuth2AccessToken accessToken = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, id + "-at", now.minusSeconds(issuedAgo), now.plusSeconds(expiresIn));
        RegisteredClient client = RegisteredClient.withId("it7-client").clientId("it7-client").authorizationGrantType(grant).build();
        // The access token metadata holds the claims map with sub "it7", which the tests expect to
        // see in the principal's attributes.
        OAuth2Authorization authorization = OAuth2Authorization.withRegisteredClient(client).id(id).principalName("it7-app").authorizationGrantType(grant)
                .token(accessToken, metadata -> metadata.put(OAuth2Authorization.Token.CLAIMS_METADATA_NAME, Map.of("sub", "it7")))
                .attributes(attrs -> attrs.putAll(attributes)).refreshToken(new OAuth2RefreshToken(id + "-rt", now, now.plusSeconds(86400))).build();
        // Keys are recorded before anything is written, so cleanup also covers a write that fails
        // partway.
        keys.add(TOKEN_PREFIX + accessToken.getTokenValue());
        keys.add(TOKEN_PREFIX + id + "-rt");
        keys.add(AUTHORIZATION_PREFIX + id);
        // Both the access and the refresh token value point to the same authorization id.
        strings.opsForValue().set(TOKEN_PREFIX + accessToken.getTokenValue(), id).block();
        strings.opsForValue().set(TOKEN_PREFIX + id + "-rt", id).block();
        objects.opsForValue().set(AUTHORIZATION_PREFIX + id, authorization).block();
        return accessToken.getTokenValue();
    }

    static List<AuthorityDto> authorities(String privilege) {
        AuthorityDto authority = new AuthorityDto();
        authority.setPrivilege(privilege);
        return new ArrayList<>(List.of(authority));
    }

    @Test
    void findsStoredUserAndRenewsTokenNearItsEnd() {
        LoginUserDto user = new LoginUserDto();
        user.setId(7L);
        user.setUsername("alice");
        user.setAuthorities(authorities("user:read"));
        // The authenticated token stored under the Principal class name carries the user; the
        // introspector is expected to build the principal from it.
        Map<String, Object> attributes = Map.of(Principal.class.getName(), UsernamePasswordAuthenticationToken.authenticated(user, null, user.getAuthorities()));

        // This token was issued 60 seconds ago with 3600 seconds left, and the expected attributes
        // carry no "exp".
        LoginOauth2UserDto principal = (LoginOauth2UserDto) introspector.introspect(store(PASSWORD, 60, 3600, attributes)).block();
        assertThat(principal.getId()).isEqualTo(7L);
        assertThat(principal.getName()).isEqualTo("alice");
        assertThat(principal.getAuthorities()).extracting(AuthorityDto::getAuthority).containsExactly("user:read");
        assertThat(principal.getAttributes()).containsEntry("sub", "it7").doesNotContainKey("exp");

        // This token has 100 seconds left of a 3600-second lifetime. The test expects the returned
        // "exp" to be later than now plus 3500 seconds, so the expiry must have been pushed out.
        String token = store(PASSWORD, 3500, 100, attributes);
        Instant renewedFloor = Instant.now().plusSeconds(3500);
        assertThat((Instant) introspector.introspect(token).block().getAttribute("exp")).isAfter(renewedFloor);
        // The stored authorization is read back through token key, then id, then authorization
        // key, to show that the later expiry was also written to Redis.
        String id = strings.opsForValue().get(TOKEN_PREFIX + token).block();
        OAuth2Authorization stored = (OAuth2Authorization) objects.opsForValue().get(AUTHORIZATION_PREFIX + id).block();
        assertThat(stored.getAccessToken().getToken().getExpiresAt()).isAfter(renewedFloor);
    }

    @Test
    void buildsClientPrincipalFromSavedAttributes() {
        // A client-credentials authorization carries its extra info and authorities only as
        // attributes under these keys, and the test expects both on the principal.
        Map<String, Object> attributes = Map.of("_YQFW_CLIENT_EXT_INFO_KEY_", new HashMap<>(Map.of("tenantId", "t7")),
                "_YQFW_CLIENT_AUTHORITY_KEY_", authorities("client:sync"));
        LoginOauth2UserDto principal = (LoginOauth2UserDto) introspector.introspect(store(AuthorizationGrantType.CLIENT_CREDENTIALS, 60, 3600, attributes)).block();
        // The expected name is the authorization's principalName, and the expected user type is
        // "C".
        assertThat(principal.getName()).isEqualTo("it7-app");
        assertThat(principal.getUserType()).isEqualTo("C");
        assertThat(principal.getExtInfo()).containsEntry("tenantId", "t7");
        assertThat(principal.getAuthorities()).extracting(AuthorityDto::getAuthority).containsExactly("client:sync");
        assertThat(principal.getAttributes()).containsEntry("sub", "it7");
    }

    @Test
    void rejectsUnknownInactiveAndPrincipalLessTokens() {
        // A token with no token key in Redis is expected to fail with BadOpaqueTokenException.
        assertThatThrownBy(() -> introspector.introspect("it7-unknown-" + UUID.randomUUID()).block()).isInstanceOf(BadOpaqueTokenException.class);
        // Issued 600 seconds ago and expired 60 seconds ago.
        String expired = store(AuthorizationGrantType.CLIENT_CREDENTIALS, 600, -60, Map.of());
        assertThatThrownBy(() -> introspector.introspect(expired).block()).isInstanceOf(BadOpaqueTokenException.class);
        // The refresh token value resolves to the same authorization but is not its access token,
        // and it is still expected to be rejected.
        String refreshToken = store(PASSWORD, 60, 3600, Map.of()).replace("-at", "-rt");
        assertThatThrownBy(() -> introspector.introspect(refreshToken).block()).isInstanceOf(BadOpaqueTokenException.class);
        String noPrincipal = store(PASSWORD, 60, 3600, Map.of());
        // A live access token whose authorization has no Principal attribute fails with
        // InvalidBearerTokenException, a different type from the three cases above.
        assertThatThrownBy(() -> introspector.introspect(noPrincipal).block()).isInstanceOf(InvalidBearerTokenException.class);
    }
}
