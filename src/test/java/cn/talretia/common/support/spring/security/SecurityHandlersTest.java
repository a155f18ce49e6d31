package cn.talretia.common.support.spring.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.talretia.common.model.spring.AuthorityDto;
import cn.talretia.common.model.spring.security.LoginOauth2UserDto;
import cn.talretia.common.model.spring.security.LoginUserDto;
import cn.talretia.common.support.spring.security.auth.BearerTokenAuthenticationManager;
import cn.talretia.common.support.spring.security.auth.DefaultLoginSuccessHandler;
import cn.talretia.common.support.spring.security.auth.DefaultLogoutHandler;
import cn.talretia.common.support.spring.security.auth.OAuth2AuthorizationServicePlus;
import cn.talretia.common.support.spring.security.resource.RedisOpaqueTokenIntrospector;
import cn.talretia.common.support.spring.security.resource.SpringOpaqueTokenIntrospectorPlus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.server.authorization.InMemoryOAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AccessTokenAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.resource.InvalidBearerTokenException;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthenticationToken;
import org.springframework.security.oauth2.server.resource.introspection.BadOpaqueTokenException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;

class SecurityHandlersTest {

    static final ObjectMapper M = Jackson2ObjectMapperBuilder.json().featuresToDisable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS).build();
    static final RegisteredClient CLIENT = RegisteredClient.withId("rc").clientId("c")
            .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS).build();
    static final AuthorizationGrantType PASSWORD = new AuthorizationGrantType("password");
    static final Instant NOW = Instant.now();

    static LoginUserDto user() {
        LoginUserDto user = new LoginUserDto();
        user.setId(7L);
        user.setUsername("bob");
        user.setAuthorities(List.of(authority("user:read")));
        return user;
    }

    static AuthorityDto authority(String privilege) {
        AuthorityDto authority = new AuthorityDto();
        authority.setPrivilege(privilege);
        return authority;
    }

    static OAuth2Authorization auth(String token, AuthorizationGrantType grantType, long expSeconds, Map<String, Object> attributes) {
        OAuth2AccessToken accessToken = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, token, NOW.minusSeconds(7200), NOW.plusSeconds(expSeconds));
        return OAuth2Authorization.withRegisteredClient(CLIENT).id("id-" + token).principalName(grantType == PASSWORD ? "bob" : "client-a")
                .authorizationGrantType(grantType).attributes(a -> a.putAll(attributes)).refreshToken(new OAuth2RefreshToken("r-" + token, NOW, NOW.plusSeconds(86400)))
                .token(accessToken, m -> m.put(OAuth2Authorization.Token.CLAIMS_METADATA_NAME, Map.of("sub", "s-" + token))).build();
    }

    static OAuth2Authorization userAuth(String token, long expSeconds) {
        LoginUserDto user = user();
        return auth(token, PASSWORD, expSeconds, Map.of(Principal.class.getName(), new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities())));
    }

    static InMemoryOAuth2AuthorizationService store(OAuth2Authorization... authorizations) {
        return new InMemoryOAuth2AuthorizationService(authorizations);
    }

    @Test
    void loginSuccessWritesTokens() throws Exception {
        Instant exp = Instant.parse("2030-01-02T03:04:05Z");
        OAuth2AccessToken access = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "at", exp.minusSeconds(60), exp);
        OAuth2RefreshToken refresh = new OAuth2RefreshToken("rt", exp.minusSeconds(60), exp.plusSeconds(3600));
        MockHttpServletResponse response = new MockHttpServletResponse();
        new DefaultLoginSuccessHandler(M).onAuthenticationSuccess(new MockHttpServletRequest(), response,
                new OAuth2AccessTokenAuthenticationToken(CLIENT, new TestingAuthenticationToken("c", null), access, refresh));
        JsonNode data = M.readTree(response.getContentAsString()).get("data");
        assertThat(data.at("/accessToken/tokenValue").asText()).isEqualTo("at");
        assertThat(data.at("/accessToken/expiration").asText()).isEqualTo(LocalDateTime.ofInstant(exp, ZoneId.systemDefault()).toString());
        assertThat(data.at("/refreshToken/tokenValue").asText()).isEqualTo("rt");
        assertThat(data.at("/refreshToken/expiration").asText()).isEqualTo(LocalDateTime.ofInstant(exp.plusSeconds(3600), ZoneId.systemDefault()).toString());
    }

    @Test
    void logoutRemovesAuthorization() throws Exception {
        InMemoryOAuth2AuthorizationService service = store(userAuth("at1", 3600), userAuth("at2", 3600));
        DefaultLogoutHandler handler = new DefaultLogoutHandler("/logout", M, service);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Authorization", "Bearer at1");
        handler.logout(request, new MockHttpServletResponse(), null);
        assertThat(service.findById("id-at1")).isNull();
        assertThat(service.findById("id-at2")).isNotNull();

        MockHttpServletResponse response = new MockHttpServletResponse();
        handler.logout(new MockHttpServletRequest(), response, null);
        assertThat(M.readTree(response.getContentAsString()).get("errorCode").asText()).isEqualTo("logout_failed");

        request = new MockHttpServletRequest();
        request.setParameter("access_token", "at2");
        response = new MockHttpServletResponse();
        handler.logout(request, response, null);
        assertThat(service.findById("id-at2")).isNull();
        assertThat(response.getContentAsString()).isEmpty();
    }

    @Test
    void bearerManagerBuildsAuthenticationAndRejectsBadTokens() {
        BearerTokenAuthenticationManager manager = new BearerTokenAuthenticationManager(
                store(userAuth("ok", 3600), userAuth("old", -3600), auth("anon", PASSWORD, 3600, Map.of())));
        BearerTokenAuthentication authentication = (BearerTokenAuthentication) manager.authenticate(new BearerTokenAuthenticationToken("ok"));
        LoginOauth2UserDto principal = (LoginOauth2UserDto) authentication.getPrincipal();
        assertThat(principal.getName()).isEqualTo("bob");
        assertThat(principal.getId()).isEqualTo(7L);
        assertThat(principal.getAttributes()).containsEntry("exp", NOW.plusSeconds(3600)).containsEntry("iat", NOW.minusSeconds(7200));
        assertThat(authentication.getAuthorities()).extracting(GrantedAuthority::getAuthority).containsExactly("user:read");
        assertThat(authentication.getToken().getTokenValue()).isEqualTo("ok");
        Map.of("none", "Token not found!", "r-ok", "Token not found!", "old", "Token is not active!", "anon", "Token principal not found!").forEach((token, message) ->
                assertThatThrownBy(() -> manager.authenticate(new BearerTokenAuthenticationToken(token)))
                        .isInstanceOf(InvalidBearerTokenException.class).hasMessage(message));
    }

    @Test
    void redisIntrospectorReadsUserAndClientTokens() {
        OAuth2AuthorizationService store = store(userAuth("u", 3600), userAuth("old", -3600), auth("cc", AuthorizationGrantType.CLIENT_CREDENTIALS, 3600,
                Map.of("_YQFW_CLIENT_EXT_INFO_KEY_", Map.of("tenant", "t1"), "_YQFW_CLIENT_AUTHORITY_KEY_", List.of(authority("client:x")))));
        OAuth2AuthorizationServicePlus plus = (OAuth2AuthorizationServicePlus) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{OAuth2AuthorizationServicePlus.class},
                (proxy, method, args) -> method.getName().equals("autoRenewalAccessToken") ? args[0] : method.invoke(store, args));
        RedisOpaqueTokenIntrospector introspector = new RedisOpaqueTokenIntrospector(plus);

        LoginOauth2UserDto user = (LoginOauth2UserDto) introspector.introspect("u");
        assertThat(user.getName()).isEqualTo("bob");
        assertThat(user.getId()).isEqualTo(7L);
        assertThat(user.getAttributes()).containsEntry("sub", "s-u");
        assertThat(user.getAuthorities()).extracting(AuthorityDto::getPrivilege).containsExactly("user:read");

        LoginOauth2UserDto client = (LoginOauth2UserDto) introspector.introspect("cc");
        assertThat(client.getName()).isEqualTo("client-a");
        assertThat(client.getUserType()).isEqualTo("C");
        assertThat(client.getAttributes()).containsEntry("sub", "s-cc");
        assertThat(client.getAuthorities()).extracting(AuthorityDto::getPrivilege).containsExactly("client:x");
        assertThat(client.getExtInfo()).containsEntry("tenant", "t1");

        assertThatThrownBy(() -> introspector.introspect("none")).isInstanceOf(InvalidBearerTokenException.class);
        assertThatThrownBy(() -> introspector.introspect("r-u")).isInstanceOf(InvalidBearerTokenException.class);
        assertThatThrownBy(() -> introspector.introspect("old")).isInstanceOf(BadOpaqueTokenException.class);
    }

    @Test
    void springIntrospectorMapsRemoteAnswer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/introspect", exchange -> {
            byte[] body = "{\"active\":true,\"sub\":\"bob\",\"scope\":\"read write\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/introspect";
            LoginOauth2UserDto user = (LoginOauth2UserDto) new SpringOpaqueTokenIntrospectorPlus(uri, "c", "s").introspect("t");
            assertThat(user.getName()).isEqualTo("bob");
            assertThat(user.getAuthorities()).extracting(AuthorityDto::getPrivilege).containsExactly("SCOPE_read", "SCOPE_write");
        } finally {
            server.stop(0);
        }
    }

    static MockHttpServletResponse render(boolean showRealError, String accept) throws Exception {
        StaticMessageSource messages = new StaticMessageSource();
        messages.addMessage("invalid_token", LocaleContextHolder.getLocale(), "Token invalid");
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/x");
        request.addHeader("Accept", accept);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new DefaultOAuth2ExceptionRenderer(showRealError, messages, new HttpMessageConverters(false, List.of(new MappingJackson2HttpMessageConverter(M))))
                .writeWithMessageConverters(request, response, HttpStatus.UNAUTHORIZED, "invalid_token", new IllegalStateException("real"));
        return response;
    }

    @Test
    void exceptionRendererWritesRestResult() throws Exception {
        MockHttpServletResponse response = render(false, "application/json");
        assertThat(response.getStatus()).isEqualTo(401);
        assertThat(response.getHeader("WWW-Authenticate")).isEqualTo("Bearer Token invalid");
        assertThat(response.getHeader("Cache-Control")).isEqualTo("no-store");
        JsonNode body = M.readTree(response.getContentAsString());
        assertThat(body.get("errorCode").asText()).isEqualTo("invalid_token");
        assertThat(body.get("errorMessage").asText()).isEqualTo("Token invalid");
        assertThat(body.get("errorPath").asText()).isEqualTo("/api/x");
        assertThat(M.readTree(render(true, "application/json").getContentAsString()).get("errorMessage").asText()).isEqualTo("real");
        assertThatThrownBy(() -> render(false, "image/png")).isInstanceOf(HttpMediaTypeNotAcceptableException.class);
    }
}
