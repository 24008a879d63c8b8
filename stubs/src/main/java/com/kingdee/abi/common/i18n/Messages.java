/* Stand-in for the framework library's multi-language texts: answers the default text it is given. */
package com.kingdee.abi.common.i18n;

import com.kingdee.abi.common.context.UserContext;

public final class Messages {

    public enum ProjectName {
        ABI_WEBACTIONS
    }

    private Messages() {
    }

    public static String getMLS(String key, String defaultText, ProjectName projectName) {
        return defaultText;
    }

    @Deprecated
    public static String getMLS(UserContext userContext, String key, String defaultText, ProjectName projectName) {
        return getMLS(key, defaultText, projectName);
    }
}
