package kd.ssc.hstc.formplugin.web.helper;

import java.util.Arrays;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 共享任务池，单据弹出时往缓存加一条数据:key-value(taskId--1),超时时间2个小时，防止未能清除的缓存数据长期占用缓存资源。
 * <p>
 * 单据提交或者取消关闭等人为操作时需要清除该条缓存数据。
 * <p>
 * 缓存内部同时按用户存入其打开任务的缓存键：键 租户id:mutex_u:用户id，字段 任务缓存键，值 1
 * <pre>
 *     键    租户id:mutex_t:任务id
 *     值  1
 * </pre>
 */
public final class MutexCacheHelper {

    /**
     * One shared distributed cache region, "ssc-task", holds the task, user, distributed and
     * approval entries. Every key starts with the current account id, so entries of different
     * tenants never collide.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ssc-task");

    /**
     * 默认的过期时间，单位：秒，两个小时过期
     */
    private static final int DEF_EXP_SEC = 60 * 60 * 2;

    /**
     * 默认的过期时间，单位：秒，10分钟
     */
    private static final int DEF_EXP_SEC_DIST = 60 * 10;

    /**
     * 向Redis中插入一条缓存数据
     *
     * @param userId 用户ID
     * @param taskId 任务ID
     */
    public static void putMutexCache(String userId, String taskId) {
        if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(taskId)) {
            return;
        }
        // 存储任务是否被打开的缓存信息
        String key = getTaskKey(taskId);
        // Other users check the task key. The user hash only records which task keys this user
        // holds, so removeMutexCache4User can clear them later. Both expire after 7200 seconds.
        cache.put(key, "1", DEF_EXP_SEC);
        // 存储用户打开任务的缓存信息
        cache.put(getUserKey(userId), key, "1", DEF_EXP_SEC);
    }

    /**
     * 向Redis中插入一条缓存数据(分布式仲裁事务专用)
     *
     * @param taskId 任务ID
     */
    public static void putMutexCache4Dist(final long taskId) {
        // A task id of 0 means no task. The long-based put and remove methods then do nothing, and
        // the contains methods return false.
        if (taskId == 0L) {
            return;
        }
        String key = getDistTaskKey(taskId);
        // Distributed and approval entries live 600 seconds, much shorter than the 7200-second
        // task entry.
        cache.put(key, "1", DEF_EXP_SEC_DIST);
    }

    /**
     * 从Redis中删除一条缓存数据
     *
     * @param taskId 任务ID
     */
    public static void removeMutexCache(String taskId) {
        if (StringUtils.isEmpty(taskId)) {
            return;
        }
        // Only the task key is removed. The matching field in the user's hash stays until
        // removeMutexCache4User runs or the hash expires.
        cache.remove(getTaskKey(taskId));
    }

    /**
     * 从Redis中删除一条缓存数据(分布式仲裁事务专用)
     *
     * @param taskId 任务ID
     */
    public static void removeMutexCache4Dist(final long taskId) {
        if (taskId == 0L) {
            return;
        }
        cache.remove(getDistTaskKey(taskId));
    }

    /**
     * 从Redis中批量删除缓存数据
     *
     * @param taskIds 任务ID集合
     */
    public static void batchRemoveMutexCache(String[] taskIds) {
        if (taskIds == null || taskIds.length == 0) {
            return;
        }
        // Every id becomes a task key and all are removed in one call. User hashes are left
        // untouched.
        String[] keys = Arrays.stream(taskIds).map(MutexCacheHelper::getTaskKey).toArray(String[]::new);
        cache.remove(keys);
    }

    /**
     * 判断Redis中是否含有缓存数据
     *
     * @param taskId 任务ID
     * @return true:存在；false:不存在
     */
    public static boolean containsMutexCache(String taskId) {
        if (StringUtils.isEmpty(taskId)) {
            return false;
        }
        return cache.contains(getTaskKey(taskId));
    }

    /**
     * 判断Redis中是否含有缓存数据(分布式仲裁事务专用)
     *
     * @param taskId 任务ID
     * @return true:存在；false:不存在
     */
    public static boolean containsMutexCache4Dist(final long taskId) {
        if (taskId == 0L) {
            return false;
        }
        return cache.contains(getDistTaskKey(taskId));
    }

    /**
     * 清理指定用户的任务
     *
     * @param userId 用户id
     */
    public static void removeMutexCache4User(String userId) {
        if (StringUtils.isEmpty(userId)) {
            return;
        }
        Map<String, String> all = cache.getAll(getUserKey(userId));
        // There is nothing to clear when the user has no recorded tasks.
        if (all.isEmpty()) {
            return;
        }
        // 删除当前用户打开的缓存
        String[] keys = all.keySet().toArray(new String[0]);
        // Hash fields are already full task keys, so they are removed as stored, without calling
        // getTaskKey again. Keys that were already released or have expired are simply absent.
        cache.remove(keys);
        // 删除当前用户打开的任务列表
        cache.remove(getUserKey(userId));
    }

    /**
     * 生成Redis缓存key值
     *
     * @param taskId 任务ID
     * @return 租户ID + :mutex_t: + 任务ID
     */
    private static String getTaskKey(String taskId) {
        // For example, account "100" and task "7" give "100:mutex_t:7". Because the key uses
        // RequestContext, a remove must run under the same account that put the entry.
        return RequestContext.get().getAccountId() + ":mutex_t:" + taskId;
    }

    /**
     * 生成Redis缓存key值
     *
     * @param userId 用户ID
     * @return 租户ID + :mutex_u: + 用户ID
     */
    private static String getUserKey(String userId) {
        return RequestContext.get().getAccountId() + ":mutex_u:" + userId;
    }

    /**
     * 生成Redis缓存key值(分布式仲裁事务专用)
     *
     * @param taskId 任务ID
     * @return 租户ID + :mutex_t_dist: + 任务ID
     */
    private static String getDistTaskKey(final long taskId) {
        return RequestContext.get().getAccountId() + ":mutex_t_dist:" + taskId;
    }

    /**
     * 判断 Redis中是否含有指定任务的审批缓存数据
     *
     * @param taskId 任务Id
     * @return true 存在 false 不存在
     */
    public static boolean containsMutexCache4Approve(final long taskId) {
        if (taskId == 0L) {
            return false;
        }
        return cache.contains(getApproveTaskKey(taskId));
    }

    /**
     * 将 任务Id = 1 加入Redis缓存
     *
     * @param taskId 任务Id
     */
    public static void putMutexCache4Approve(final long taskId) {
        if (taskId == 0L) {
            return;
        }
        String key = getApproveTaskKey(taskId);
        cache.put(key, "1", DEF_EXP_SEC_DIST);
    }


    /**
     * 从 Redis中删除指定任务的审批缓存数据
     *
     * @param taskId 任务Id
     */
    public static void removeMutexCache4Approve(final long taskId) {
        if (taskId == 0L) {
            return;
        }
        cache.remove(getApproveTaskKey(taskId));
    }


    private static String getApproveTaskKey(final long taskId) {
        return RequestContext.get().getAccountId() + ":mutex_t_approve:" + taskId;
    }
}
