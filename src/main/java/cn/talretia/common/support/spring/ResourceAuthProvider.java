package cn.talretia.common.support.spring;

import java.util.Map;

/**
 * Supplies resource paths open without login, and paths mapped to the authorities they require.
 */
public interface ResourceAuthProvider {
    String[] getResourcesWithoutAuth();

    Map<String, String[]> getResourcesWithAuth();
}
