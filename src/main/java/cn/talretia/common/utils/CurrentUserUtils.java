/*
 * Reads the LoginUserDto principal from the current thread's Spring Security context; each helper
 * returns null rather than throwing when it finds no user or no value.
 */
package cn.talretia.common.utils;

import cn.talretia.common.model.spring.security.LoginUserDto;

import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 当前登录用户（Spring Security上下文中的LoginUserDto）
 */
public class CurrentUserUtils {

    private CurrentUserUtils() {
        //this is a util class
    }

    public static LoginUserDto currentUserWithNull() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Pattern matching checks and casts at once; any other principal, such as the String of an
        // anonymous login, gives null.
        if (authentication != null && authentication.getPrincipal() instanceof LoginUserDto loginUserDto) {
            return loginUserDto;
        }
        return null;
    }

    public static Long currentUserIdWithNull() {
        return Optional.ofNullable(currentUserWithNull()).map(LoginUserDto::getId).orElse(null);
    }

    public static String currentUserUidWithNull() {
        return Optional.ofNullable(currentUserWithNull()).map(LoginUserDto::getUid).orElse(null);
    }

    public static String getExtInfoWithNull(String key) {
        // A missing extInfo map or key yields null; present values come back through toString,
        // e.g. 42 becomes "42".
        return Optional.ofNullable(currentUserWithNull())
                .map(LoginUserDto::getExtInfo)
                .map(extInfo -> extInfo.get(key))
                .map(Object::toString)
                .orElse(null);
    }
}
