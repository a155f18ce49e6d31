/*
 * Converts client scope strings to AuthorityDto entries; the argument and the result are both
 * marked non-null.
 */
package cn.talretia.common.support.spring.security.auth;

import cn.talretia.common.model.spring.AuthorityDto;

import java.util.List;

import org.springframework.lang.NonNull;

public interface ClientScopeConverter {

    @NonNull
    List<AuthorityDto> convertToAuthorityDto(@NonNull List<String> scopes);
}
