/*
 * Finds the vivo bridge implementation at run time by loading a class by name and creating it
 * through reflection, then keeps the instance in `instance`. `isAvailable` records once whether
 * `get()` produced an instance and reuses that answer.
 */
package com.brilelio.jjlp.ads;

public final class VivoAds {

    /**
     * Null means not yet checked; after the first check it stays fixed for the process.
     */
    private static volatile Boolean available;
    private static volatile VivoAdBridge instance;
/**
 * vivo 广告实现类的完全限定类名
 * 这个常量用于指定 vivo 广告实现类的路径，在运行时通过 Class.forName 方法加载该类
 */
    private static final String IMPL = "com.brilelio.jjlp.ads.VivoAdBridgeImpl";

    private VivoAds() {
    }
/**
 * 检测 vivo 广告功能是否可用
 * 该方法通过能否加载并实例化 VivoAdBridgeImpl 来判断，结果会被缓存
 *
 * @return boolean 返回 vivo 广告功能是否可用，true 表示可用，false 表示不可用
 */
    public static boolean isAvailable() {
        Boolean ready = available;
        if (ready != null) {
            return ready;
        }
        synchronized (VivoAds.class) {
            if (available == null) {
                // Calls `get()` while holding the same monitor; this is allowed because Java
                // monitors are reentrant.
                available = get() != null;
            }
            return available;
        }
    }
/**
 * 获取 VivoAdBridge 实例
 * 实现了单例模式，确保整个应用中只有一个 VivoAdBridge 实例，采用双重检查锁定机制保证线程安全
 */
    public static VivoAdBridge get() {
        VivoAdBridge current = instance;
        if (current != null) {
            return current;
        }
        synchronized (VivoAds.class) {
            current = instance;
            if (current != null) {
                return current;
            }
            // Any failure is swallowed and `instance` stays null, so a later `get()` tries the
            // reflection again.
            try {
                Class<?> implClass = Class.forName(IMPL);
                Object rawInstance = implClass.getDeclaredConstructor().newInstance();
                // A class that does not implement `VivoAdBridge` is ignored, and `get()` returns
                // null.
                if (rawInstance instanceof VivoAdBridge) {
                    instance = (VivoAdBridge) rawInstance;
                    return instance;
                }
            } catch (Throwable ignored) {
            }
            return instance;
        }
    }
}
