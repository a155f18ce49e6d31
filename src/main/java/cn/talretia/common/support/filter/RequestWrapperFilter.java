/*
 * Wraps every request in ContentCachingRequestWrapperPlus before passing it on. This lets later
 * filters, such as ParamSignValidationFilter, read the body and still leave it for the handler. It
 * must therefore be placed ahead of them in the chain.
 */
package cn.talretia.common.support.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.lang.NonNull;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * <P>功能：将请求包装为可重复读取请求体的请求</P>
 */
public class RequestWrapperFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest httpServletRequest, @NonNull HttpServletResponse httpServletResponse, @NonNull FilterChain filterChain) throws ServletException, IOException {
        filterChain.doFilter(new ContentCachingRequestWrapperPlus(httpServletRequest), httpServletResponse);
    }
}
