/*
 * Checks tenant resolution. The servlet filter takes the tenant from the request header unless the
 * logged-in user's extra info holds one, and it clears both the tenant and the MDC entry after the
 * chain runs. isRoot is true only for a user with the TENANT_ADMIN authority, and with no tenant
 * set the resolver returns "unknown-error-data".
 */
package cn.talretia.common.support.hibernate.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.talretia.common.model.spring.AuthorityDto;
import cn.talretia.common.model.spring.security.LoginUserDto;

import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class TenantIdFilterTest {

    private final TenantIdResolver resolver = new TenantIdResolver();

    @AfterEach
    void reset() {
        SecurityContextHolder.clearContext();
        resolver.setCurrentTenant(null);
    }

    /**
     * Builds a principal whose extra info and authorities come from the arguments, one
     * AuthorityDto per privilege string, and passes the same authorities to the token.
     */
    static void login(Map<String, Object> extInfo, String... authorities) {
        LoginUserDto user = new LoginUserDto();
        user.setExtInfo(extInfo);
        user.setAuthorities(Stream.of(authorities).map(privilege -> {
            AuthorityDto authority = new AuthorityDto();
            authority.setPrivilege(privilege);
            return authority;
        }).toList());
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
    }

    private String filter(String headerTenant) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader(TenantIdResolver.TENANT_HEADER, headerTenant);
        // A one-element array lets the chain lambda hand out the tenant it saw, because a lambda
        // cannot assign a local variable.
        String[] seen = new String[1];
        // The chain runs inside the filter while the tenant is set, so this captures the value the
        // filter resolved.
        new TenantIdFilter(resolver).doFilter(request, new MockHttpServletResponse(), (req, res) -> seen[0] = resolver.resolveCurrentTenantIdentifier());
        // The pooled thread carries no tenant into its next request or task.
        assertEquals("unknown-error-data", resolver.resolveCurrentTenantIdentifier());
        assertNull(MDC.get("tenantId"));
        return seen[0];
    }

    @Test
    void headerSetsTenantUnlessLoggedInUserHoldsOne() throws Exception {
        assertEquals("t1", filter("t1"));
        // The user's extra info uses the header name as its key, and its "t9" wins over the
        // header's "t1".
        login(Map.of(TenantIdResolver.TENANT_HEADER, "t9"));
        assertEquals("t9", filter("t1"));
    }

    @Test
    void onlyTenantAdminIsRoot() {
        assertFalse(resolver.isRoot("t1"));
        login(Map.of(), "USER");
        // An ordinary USER authority is not enough to be root.
        assertFalse(resolver.isRoot("t1"));
        login(Map.of(), "USER", "TENANT_ADMIN");
        assertTrue(resolver.isRoot("t1"));
    }

    @Test
    void resolvesUnknownErrorDataWithoutTenant() {
        resolver.setCurrentTenant(null);
        assertEquals("unknown-error-data", resolver.resolveCurrentTenantIdentifier());
    }
}
