/*
 * Keeps a per-key lock flag in the "pds" application cache. tryLockProject stores "1" under the
 * key unless it is already there, and unLockProject deletes the key. getEnrollLockKey builds the
 * key for a project and supplier pair.
 */
package kd.scm.pds.common.util;

import java.util.Objects;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 项目锁工具类
 */
public class PdsProjectLockUtil {

	
	private static final String ENROLLLOCK = "enrollLock";
	
	/**
	 * 根据key尝试锁定项目
	 *
	 * @param lockKey
	 *            缓存key
	 * @return 是否锁成功
	 */
	public static synchronized boolean tryLockProject(String lockKey) {

		IAppCache appCache = getAppCache();
		String isLock = appCache.get(lockKey, String.class);
		// If the flag is already "1", the lock is held and the call fails without changing the
		// cache.
		if (Objects.equals(isLock, "1")) {
			return false;
		} else {
			// The flag is stored with a timeout of 30, so a lock that is never released expires on
			// its own.
			appCache.put(lockKey, "1", 30);
		}
		return true;
	}

	public static boolean unLockProject(String lockKey) {
		IAppCache appCache = getAppCache();
		appCache.remove(lockKey);
		return true;
	}

	private static IAppCache getAppCache() {
		IAppCache appCache = AppCache.get("pds");
		return appCache;
	}
	
	public static String getEnrollLockKey(Long projectId,Long supplier) {
		StringBuilder lockSb = new StringBuilder();
		// For example, project 100 and supplier 200 give "enrollLock-100-200".
		lockSb.append(ENROLLLOCK).append("-").append(projectId).append("-").append(supplier);
		return lockSb.toString();
	}

}
