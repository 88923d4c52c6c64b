/*
 * Extends ConcurrentHashMap so that null keys or values become no-ops instead of the
 * NullPointerException the base class throws. Each override checks its arguments with isNullKey
 * before delegating. Overloads that are not overridden here, such as putIfAbsent, keep the base
 * class's null checks.
 */
package com.talrevex.chipquarterback.utils;

import androidx.annotation.NonNull;

// 內部 key 為 NULL 時，則略過：只能加入非 null 的鍵值及儲存之值，
// 所以在取值或 containsKey 查詢，會保證不會拋出 nullPointerException
public class ConcurrentHashMap extends java.util.concurrent.ConcurrentHashMap {

    @Override
    public boolean containsKey(Object key) {
        if (isNullKey(key)) return false;
        return super.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        // Values are checked with the same null test that is used for keys.
        if (isNullKey(value)) return false;
        return super.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        if (isNullKey(key)) return null;
        return super.get(key);
    }

    @Override
    public Object put(@NonNull Object key, @NonNull Object value) {
        // A null return cannot tell a skipped null argument apart from a key that had no previous
        // value.
        if (isNullKey(key)) return null;
        if (isNullKey(value)) return null;
        return super.put(key, value);
    }

    @Override
    public Object remove(@NonNull Object key) {
        if (isNullKey(key)) return null;
        return super.remove(key);
    }

    @Override
    public Object replace(Object key, Object value) {
        if (isNullKey(key)) return null;
        if (isNullKey(value)) return null;
        return super.replace(key, value);
    }

    @Override
    public boolean remove(Object key, Object value) {
        if (isNullKey(key)) return false;
        if (isNullKey(value)) return false;
        return super.remove(key, value);
    }

    private boolean isNullKey(Object key) {
        return key == null;
    }
}
