/*
 * Stand-in for the platform's user service: a user's theme colour is the themeColor attribute of one
 * of the user's sessions in the sign-in stand-in's data; with none the content holds no theme.
 */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.session.SessionDAOFactory;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static Map<String, Object> getUserThemeNumAndVerNew(Long userId) {
        Map<String, Object> content = new HashMap<>();
        for (Map<String, String> session : SessionDAOFactory.getSessions().values()) {
            String themeColor = session.get("themeColor");
            if (String.valueOf(userId).equals(session.get("userId")) && themeColor != null) {
                content.put("theme", Map.of("@theme-color", themeColor));
            }
        }
        return Map.of("content", content);
    }
}
