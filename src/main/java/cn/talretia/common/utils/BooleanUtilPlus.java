package cn.talretia.common.utils;

import org.apache.commons.lang3.BooleanUtils;

@SuppressWarnings("unused")
public class BooleanUtilPlus extends BooleanUtils {

    /**
     * Private constructor; all members are the static ones inherited from BooleanUtils.
     */
    private BooleanUtilPlus() {
        //this is a util class
    }

}
