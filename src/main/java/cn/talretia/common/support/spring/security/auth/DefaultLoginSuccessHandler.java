/*
 * Writes the JSON reply after a successful login. When the authentication is an
 * OAuth2AccessTokenAuthenticationToken, the access token's value and expiry are wrapped in a
 * success RestResultDto, together with the refresh token's when one was issued. Any other
 * authentication gets an empty success result. The status is always 200 and the body is UTF-8
 * JSON.
 */
package cn.talretia.common.support.spring.security.auth;

import cn.talretia.common.model.RestResultDto;
import cn.talretia.common.model.spring.security.OAuth2TokenDto;
import cn.talretia.common.model.spring.security.OAuth2TokenRspDto;
import cn.talretia.common.utils.DateTimeUtilPlus;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AccessTokenAuthenticationToken;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

/**
 * <p>Title: DefaultLoginSuccessHandler</p>
 * <p>Description: 返回登录成功信息处理器</p>
 */
public class DefaultLoginSuccessHandler implements AuthenticationSuccessHandler {

    /**
     * Mapper supplied by the caller, used only to serialize the result.
     */
    private final ObjectMapper objectMapper;

    public DefaultLoginSuccessHandler(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        response.setStatus(HttpStatus.OK.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // The encoding is set before getWriter, so the writer is created with UTF-8.
        response.setCharacterEncoding(StandardCharsets.UTF_8.toString());

        PrintWriter printWriter = response.getWriter();

        //认证成功后，返回token信息
        if (authentication instanceof OAuth2AccessTokenAuthenticationToken oauth2Token) {
            OAuth2AccessToken accessToken = oauth2Token.getAccessToken();
            OAuth2RefreshToken refreshToken = oauth2Token.getRefreshToken();

            OAuth2TokenRspDto accessTokenResponse = new OAuth2TokenRspDto();

            OAuth2TokenDto accessTokenDto = new OAuth2TokenDto();
            accessTokenDto.setTokenValue(accessToken.getTokenValue());
            // Expiry instants are converted to LocalDateTime by DateTimeUtilPlus before
            // serialization.
            accessTokenDto.setExpiration(DateTimeUtilPlus.toLocalDateTime(accessToken.getExpiresAt()));
            accessTokenResponse.setAccessToken(accessTokenDto);

            // A grant without a refresh token leaves the refreshToken field unset.
            if (refreshToken != null) {
                OAuth2TokenDto refreshTokenDto = new OAuth2TokenDto();
                refreshTokenDto.setTokenValue(refreshToken.getTokenValue());
                refreshTokenDto.setExpiration(DateTimeUtilPlus.toLocalDateTime(refreshToken.getExpiresAt()));
                accessTokenResponse.setRefreshToken(refreshTokenDto);
            }

            printWriter.write(objectMapper.writeValueAsString(RestResultDto.success(accessTokenResponse)));
        } else {
            printWriter.write(objectMapper.writeValueAsString(RestResultDto.success()));
        }
        // Flushing and closing the writer completes the response body.
        printWriter.flush();
        printWriter.close();
    }

}
