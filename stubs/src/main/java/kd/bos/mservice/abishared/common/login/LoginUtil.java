/* Stand-in for the platform integration's login check: a user holding more than one session is a replicated login. */
package kd.bos.mservice.abishared.common.login;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.exception.LicenseException;

import kd.bos.session.SessionDAOFactory;

public final class LoginUtil {

    private LoginUtil() {
    }

    public static void checkReplicatedLogin(UserContext userContext) throws LicenseException {
        long sessions = SessionDAOFactory.getSessions().values().stream()
                .filter(session -> userContext.getUserId().equals(session.get("userId"))).count();
        if (sessions > 1) {
            throw new LicenseException("The user is signed in more than once.");
        }
    }
}
