/*
 * Mutable Spring Security principal holding a numeric id and a string uid, a username and a
 * separate loginUsername, a user type, four account-status flags, a list of AuthorityDto and a
 * free-form extInfo map. Spring Security reads it through the UserDetails methods, while
 * CurrentUserUtils takes it from the security context and reads its id, uid and extInfo values.
 * LoginOauth2UserDto extends it for token logins and reports getUsername as its name.
 */
package cn.talretia.common.model.spring.security;

import cn.talretia.common.model.spring.AuthorityDto;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * 登录用户，存于OAuth2Authorization的属性中，须可序列化
 */
public class LoginUserDto implements UserDetails {

    private static final long serialVersionUID = -4283302171094931125L;

    private Long id;

    private String uid;

    private String username;

    private String password;

    private String loginUsername;

    private String userType;

    /**
     * The four status flags are primitives defaulting to false, so a new instance reports an
     * expired, locked, credential-expired and disabled account until each setter is called with
     * true; the standard Spring Security authentication providers reject a user for whom any of
     * these is false.
     */
    private boolean accountNonExpired;

    private boolean accountNonLocked;

    private boolean credentialsNonExpired;

    private boolean enabled;

    /**
     * Declared as List<AuthorityDto>, which getAuthorities returns as a covariant override of the
     * UserDetails signature; it is null until set.
     */
    private List<AuthorityDto> authorities;

    /**
     * CurrentUserUtils.getExtInfoWithNull returns these values through toString; every value must
     * itself be serializable for this object to serialize.
     */
    private Map<String, Object> extInfo;

    public Long getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public String getLoginUsername() {
        return loginUsername;
    }

    public String getUserType() {
        return userType;
    }

    @Override
    public boolean isAccountNonExpired() {
        return accountNonExpired;
    }

    @Override
    public boolean isAccountNonLocked() {
        return accountNonLocked;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return credentialsNonExpired;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public List<AuthorityDto> getAuthorities() {
        return authorities;
    }

    public Map<String, Object> getExtInfo() {
        return extInfo;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setUid(final String uid) {
        this.uid = uid;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setLoginUsername(final String loginUsername) {
        this.loginUsername = loginUsername;
    }

    public void setUserType(final String userType) {
        this.userType = userType;
    }

    public void setAccountNonExpired(final boolean accountNonExpired) {
        this.accountNonExpired = accountNonExpired;
    }

    public void setAccountNonLocked(final boolean accountNonLocked) {
        this.accountNonLocked = accountNonLocked;
    }

    public void setCredentialsNonExpired(final boolean credentialsNonExpired) {
        this.credentialsNonExpired = credentialsNonExpired;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setAuthorities(final List<AuthorityDto> authorities) {
        this.authorities = authorities;
    }

    public void setExtInfo(final Map<String, Object> extInfo) {
        this.extInfo = extInfo;
    }
}
