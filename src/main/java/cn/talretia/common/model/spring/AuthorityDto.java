/*
 * Serializable GrantedAuthority whose authority string is the privilege field, reachable through
 * getAuthority as well as its own getter and setter.
 */
package cn.talretia.common.model.spring;

import java.io.Serializable;

import org.springframework.security.core.GrantedAuthority;

/**
 * 权限，权限标识即privilege
 */
public class AuthorityDto implements GrantedAuthority, Serializable {

    private static final long serialVersionUID = 6120937612839431904L;

    private String privilege;

    /**
     * Null until setPrivilege is called.
     */
    @Override
    public String getAuthority() {
        return privilege;
    }

    public String getPrivilege() {
        return privilege;
    }

    public void setPrivilege(final String privilege) {
        this.privilege = privilege;
    }
}
