/* Plain stand-in for the platform integration's lock factory; nothing here takes a lock. */
package kd.bos.mservice.abishared.common.lock;

import com.kingdee.abi.common.lock.LockFactory;

public class CosmicLockFactory extends LockFactory {
}
