/*
 * Decides whether a value holds elements: a non-null Collection or Map that is not empty, or a
 * String[] or Integer[] with a length above zero. isEmpty simply negates isNotEmpty.
 */
package com.dranovik.esb.utils;

import java.util.Collection;
import java.util.Map;

public class CollectionsUtil {
    /**
     * 判断对象非空
     *
     * @param o 对象
     * @return true:非空，false:空
     */
    public static boolean isNotEmpty(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Collection) {
            Collection c = (Collection) o;
            return !c.isEmpty();
        } else if (o instanceof Map) {
            Map m = (Map) o;
            return !m.isEmpty();
        } else if (o instanceof String[]) {
            String[] s = (String[]) o;
            return s.length > 0;
        } else if (o instanceof Integer[]) {
            Integer[] s = (Integer[]) o;
            return s.length > 0;
        } else {
            // Every other type, such as a String or an int[], counts as empty, so isEmpty returns
            // true for it.
            return false;
        }
    }

    /**
     * 判断对象是否Empty(null或元素为0<br>
     * 实用于对如下对象做判断:Collection及其子类 Map及其子类 String[] Integer[]
     *
     * @param pObj 待检查对象
     * @return boolean 返回的布尔值
     */
    public static boolean isEmpty(Object pObj) {
        return !isNotEmpty(pObj);
    }
}
