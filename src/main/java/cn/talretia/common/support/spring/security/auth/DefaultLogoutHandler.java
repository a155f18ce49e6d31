/*
 * Ends an OAuth2 session on logout. logout clears the thread's SecurityContext and finds the
 * access token in the Authorization header as a Bearer value, or else in the access_token request
 * parameter. It removes the matching stored authorization, so a later lookup of that token finds
 * nothing. With no token it writes a failed RestResultDto naming logoutPath; with a token it
 * writes no body itself.
 */
package cn.talretia.common.support.spring.security.auth;

import cn.talretia.common.model.RestResultDto;
import cn.talretia.common.utils.StringUtilPlus;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.web.authentication.logout.LogoutHandler;

/**
 * <p>Title: DefaultLogoutHandler</p>
 * <p>Description: 登出处理器</p>
 */
public class DefaultLogoutHandler implements LogoutHandler {

    /**
     * Path reported in the failure result; it is not matched against the request here.
     */
    private final String logoutPath;
    private final ObjectMapper objectMapper;
    private final OAuth2AuthorizationService oauth2AuthorizationService;

    public DefaultLogoutHandler(String logoutPath, ObjectMapper objectMapper, OAuth2AuthorizationService oauth2AuthorizationService) {
        this.logoutPath = logoutPath;
        this.objectMapper = objectMapper;
        this.oauth2AuthorizationService = oauth2AuthorizationService;
    }

    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        response.setStatus(HttpStatus.OK.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding(StandardCharsets.UTF_8.toString());

        String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        //清除SecurityContext
        SecurityContextHolder.clearContext();
        String accessToken = null;

        // The prefix check ignores case, so "bearer abc" and "Bearer abc" both yield the token
        // "abc".
        if (StringUtilPlus.startsWithIgnoreCase(authorization, "Bearer ")) {
            accessToken = StringUtilPlus.removeIgnoreCase(authorization, "Bearer ").trim();
        }
        // A header without a usable Bearer value falls back to the access_token parameter.
        if (StringUtilPlus.isBlank(accessToken)) {
            accessToken = request.getParameter(OAuth2ParameterNames.ACCESS_TOKEN);
        }
        // Neither the header nor the access_token parameter gives a token: a 401 body is written
        // and the handler stops. The response status stays 200.
        if (StringUtilPlus.isBlank(accessToken)) {
            try {
                PrintWriter out = response.getWriter();
                out.write(objectMapper.writeValueAsString(
                        RestResultDto.failed(logoutPath, HttpStatus.UNAUTHORIZED.value(), "logout_failed", "no authorization found!", "no authorization found!")
                ));
                out.flush();
                out.close();
            } catch (IOException e) {
                // IOException is rethrown unchecked because LogoutHandler.logout declares no
                // checked exceptions.
                throw new RuntimeException(e);
            }
            return;
        }
        // Only access tokens are looked up; an unknown token or a refresh token finds nothing, and
        // the method returns quietly.
        OAuth2Authorization auth2Authorization = oauth2AuthorizationService.findByToken(accessToken, OAuth2TokenType.ACCESS_TOKEN);
        if (auth2Authorization != null) {
            oauth2AuthorizationService.remove(auth2Authorization);
        }
    }

}
