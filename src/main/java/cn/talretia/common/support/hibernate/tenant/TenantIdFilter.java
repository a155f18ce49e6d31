/*
 * Servlet filter that runs once per request: it reads the tenant header, hands it to
 * TenantIdResolver before the rest of the chain runs, and clears it afterwards.
 */
package cn.talretia.common.support.hibernate.tenant;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

public class TenantIdFilter extends OncePerRequestFilter {
    private final TenantIdResolver tenantIdResolver;

    public TenantIdFilter(TenantIdResolver tenantIdResolver) {
        this.tenantIdResolver = tenantIdResolver;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        String tenantId = request.getHeader(TenantIdResolver.TENANT_HEADER);
        tenantIdResolver.setCurrentTenant(tenantId);
        try {
            chain.doFilter(request, response);
        } finally {
            // Clearing in finally removes the tenant even when the chain throws, so a reused
            // thread starts the next request without it.
            tenantIdResolver.clearCurrentTenant();
        }
    }

}
