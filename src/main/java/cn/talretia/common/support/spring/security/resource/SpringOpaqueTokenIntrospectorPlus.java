/*
 * Calls a remote introspection endpoint through Spring's SpringOpaqueTokenIntrospector and
 * repackages the returned principal as a LoginOauth2UserDto, so remote tokens yield the same
 * principal type as the Redis-backed introspectors.
 */
package cn.talretia.common.support.spring.security.resource;

import cn.talretia.common.model.spring.AuthorityDto;
import cn.talretia.common.model.spring.security.LoginOauth2UserDto;

import java.util.List;

import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.server.resource.introspection.SpringOpaqueTokenIntrospector;
import org.springframework.web.client.RestOperations;

/**
 * 远程实现
 *
 */
public class SpringOpaqueTokenIntrospectorPlus extends SpringOpaqueTokenIntrospector {

    public SpringOpaqueTokenIntrospectorPlus(String introspectionUri, String clientId, String clientSecret) {
        super(introspectionUri, clientId, clientSecret);
    }

    public SpringOpaqueTokenIntrospectorPlus(String introspectionUri, RestOperations restOperations) {
        super(introspectionUri, restOperations);
    }

    @Override
    public OAuth2AuthenticatedPrincipal introspect(String token) {
        // Any failure or inactive-token error from the remote call propagates from here, before
        // any mapping is done.
        OAuth2AuthenticatedPrincipal principal = super.introspect(token);

        LoginOauth2UserDto loginOauth2UserDto = new LoginOauth2UserDto();
        loginOauth2UserDto.setUsername(principal.getName());
        loginOauth2UserDto.setAttributes(principal.getAttributes());
        // The remote response carries no account state, so all four flags are set to true; user
        // type and extension info are left unset.
        loginOauth2UserDto.setAccountNonExpired(true);
        loginOauth2UserDto.setAccountNonLocked(true);
        loginOauth2UserDto.setCredentialsNonExpired(true);
        loginOauth2UserDto.setEnabled(true);
        loginOauth2UserDto.setLoginUsername(principal.getName());

        // Each granted authority string becomes an AuthorityDto with only its privilege set; the
        // list built by toList is unmodifiable.
        List<AuthorityDto> authorityDtoList = principal.getAuthorities().stream().map(grantedAuthority -> {
            AuthorityDto authorityDto = new AuthorityDto();
            authorityDto.setPrivilege(grantedAuthority.getAuthority());
            return authorityDto;
        }).toList();
        loginOauth2UserDto.setAuthorities(authorityDtoList);

        return loginOauth2UserDto;
    }
}
