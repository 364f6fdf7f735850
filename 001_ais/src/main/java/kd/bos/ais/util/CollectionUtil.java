/*
 * Small list helpers: a null-or-empty check, an order-keeping filter that drops excluded strings,
 * and a linear search that returns the first element the matcher accepts, or null.
 */
package kd.bos.ais.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

public class CollectionUtil {

    public static boolean isNullOrEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static List<String> findNotHaveOfString(List<String> list, Set<String> exclude) {
        List<String> result = new ArrayList<>();
        // Duplicates in list are kept, and the result keeps list order.
        for (String e : list) {
            if (!exclude.contains(e)) {
                result.add(e);
            }
        }
        return result;
    }

    public static <T, V> T findByValue(List<T> list, V value, BiPredicate<T, V> matcher) {
        for (T e : list) {
            if (matcher.test(e, value)) {
                return e;
            }
        }
        return null;
    }
}
