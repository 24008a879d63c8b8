/* Stand-in for the framework library's IP black list: system property abi.upload.blacklist, comma-separated. */
package com.kingdee.abi.common.network.blacklist;

import java.util.Arrays;

public final class IpBlackList {

    private static final IpBlackList INSTANCE = new IpBlackList();

    private IpBlackList() {
    }

    public static IpBlackList getInstance() {
        return INSTANCE;
    }

    public boolean isInFileBlackList(String ip) {
        return Arrays.stream(System.getProperty("abi.upload.blacklist", "").split(","))
                .map(String::trim).anyMatch(blocked -> !blocked.isEmpty() && blocked.equals(ip));
    }
}
