/*
 * Groups static helpers for collections, arrays and maps into nested Collection, Array and Map
 * classes, mostly thin wrappers over Commons Collections and the JDK that accept null input.
 * Collection adds deduplication, merging and a recursive Cartesian product, and Map builds a URL
 * query string from a parameter map. The only shared state is the logger, used when URL encoding
 * fails.
 */
package cn.talretia.common.utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.Predicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 集合、数组及map工具
 *
 */
@SuppressWarnings({"unused", "deprecation"})
public final class CollectionUtilPlus {
    private static final Logger log = LoggerFactory.getLogger(CollectionUtilPlus.class);

    public static class Collection {

        public static <T> boolean isEmpty(java.util.Collection<T> collection) {
            return CollectionUtils.isEmpty(collection);
        }

        public static <T> boolean isNotEmpty(java.util.Collection<T> collection) {
            return CollectionUtils.isNotEmpty(collection);
        }

        /**
         * A null collection gives an empty list; null elements are dropped, and the first of each
         * group of equal elements is kept, in encounter order.
         */
        public static <T> List<T> removeRepeat(java.util.Collection<T> collection) {
            return Optional.ofNullable(collection).orElse(new ArrayList<>()).stream()
                    .filter(Objects::nonNull)
                    .distinct()
                    .collect(Collectors.toList());
        }

        /**
         * Null or empty lists are left as they are instead of being sorted.
         */
        public static <T> void sort(List<T> list, Comparator<? super T> c) {
            if (CollectionUtils.isNotEmpty(list)) {
                list.sort(c);
            }
        }

        @SafeVarargs
        public static <T> List<T> mergeAll(List<T>... lists) {
            List<T> mergedList = new ArrayList<>();
            // Null lists among the arguments are skipped; the result is a new modifiable list
            // holding the elements in argument order.
            Arrays.stream(lists).forEach(list ->
                    CollectionUtils.addAll(mergedList, Optional.ofNullable(list).orElse(new ArrayList<>()))
            );
            return mergedList;
        }

        public static <T> boolean existsAny(Iterable<T> input, Predicate<? super T> predicate) {
            // A null predicate gives false without calling IterableUtils.
            return predicate != null && IterableUtils.matchesAny(input, predicate);
        }

        public static <T> boolean existsAll(Iterable<T> input, Predicate<? super T> predicate) {
            // A null predicate also gives false here, even though matching every element of an
            // empty input would otherwise be true.
            return predicate != null && IterableUtils.matchesAll(input, predicate);
        }

        public static void reverse(List<?> list) {
            // Reverses in place, and the list must be non-null.
            Collections.reverse(list);
        }

        public static boolean isEqualCollection(java.util.Collection<?> source, java.util.Collection<?> target) {
            return CollectionUtils.isEqualCollection(source, target);
        }

        /**
         * 描述：多个集合元素的所有组合，构造笛卡尔积
         *
         * @param dimensionValue 存储各个维数中的值
         * @param position       记录当前生成笛卡尔积List的位置
         * @param currentRecord  当前生成的笛卡尔积List
         * @param result         存储笛卡尔积中的List集合的容器
         */
        public static <T> void descartes(List<List<T>> dimensionValue, int position, List<T> currentRecord, List<List<T>> result) {
            //如果currentRecord中的元素已落每一个维度中都已选择了一个，说明此笛卡尔积组合已经成功，
            //将其加入到result相应的位置中去
            if (position < dimensionValue.size() - 1) {
                // Empty dimensions are skipped rather than making the product empty: for
                // [[a,b],[],[c]], starting at position 0 with an empty record, the result is [a,c]
                // and [b,c].
                if (dimensionValue.get(position).size() == 0) {
                    //如果没有此维度进行下一维递归，中间步骤只负责递归
                    descartes(dimensionValue, position + 1, currentRecord, result);
                } else {
                    //否则需要遍历每一个维度中的值，递归时把所在维度中的记录索引向下一个维度传递，最后一个维度有值的为最后一个判断条件
                    for (int i = 0; i < dimensionValue.get(position).size(); i++) {
                        // Each branch copies the record so that sibling choices do not share one
                        // list.
                        List<T> list = new ArrayList<>(currentRecord);
                        list.add(dimensionValue.get(position).get(i));
                        descartes(dimensionValue, position + 1, list, result);
                    }
                }
            } else if (position == dimensionValue.size() - 1) {
                // An empty last dimension adds the incoming record itself, not a copy, so for
                // [[a,b],[c],[]] the result is [a,c] and [b,c]; an empty outer list matches
                // neither branch and adds nothing.
                if (dimensionValue.get(position).size() == 0) {
                    //有一个条件特殊进行处理，当只存在线路一和线路二，不存在线路三，返回的result就是空集
                    //因此需要将线路一加入当前递归返回result中
                    result.add(currentRecord);
                } else {
                    //递归到此处把每一种情况加入到result中即可
                    for (int i = 0; i < dimensionValue.get(position).size(); i++) {
                        List<T> list = new ArrayList<>(currentRecord);
                        list.add(dimensionValue.get(position).get(i));
                        result.add(list);
                    }
                }
            }
        }
    }

    public static class Array {
        public static <T> boolean isNotEmpty(T[] array) {
            return !isEmpty(array);
        }

        public static <T> boolean isEmpty(T[] array) {
            return array == null || array.length == 0;
        }

        @SafeVarargs
        public static <T> List<T> asList(T... objects) {
            // A null varargs array yields an empty modifiable list.
            if (objects == null) {
                return new ArrayList<>();
            } else {
                List<T> list = new ArrayList<>();
                Collections.addAll(list, objects);
                return list;
            }
        }

        @SafeVarargs
        public static <T> List<T> asUnmodifiableList(T... objects) {
            // Returns the fixed-size view from Arrays.asList: set writes through to the array,
            // while add and remove throw UnsupportedOperationException.
            return java.util.Arrays.asList(objects);
        }

        public static <T> boolean contains(T[] array, T val) {
            for (T t : array) {
                // Calls equals on val, so val and the array must be non-null, while null elements
                // inside the array are allowed.
                if (val.equals(t)) {
                    return true;
                }
            }
            return false;
        }

        public static <T> T[] copy(T[] src) {
            if (src == null) {
                return null;
            }
            // Shallow copy, so the elements are shared with the source.
            return Arrays.copyOf(src, src.length);
        }

        @SafeVarargs
        public static <T> List<T> mergeAll(T[]... arrays) {
            // Null arrays are skipped; unlike Collection.mergeAll, the result from toList is
            // unmodifiable.
            return Arrays.stream(arrays).filter(Objects::nonNull).flatMap(Arrays::stream).toList();
        }

    }

    public static class Map {
        public static boolean isEmpty(java.util.Map<?, ?> map) {
            return MapUtils.isEmpty(map);
        }

        public static boolean isNotEmpty(java.util.Map<?, ?> map) {
            return MapUtils.isNotEmpty(map);
        }

        /**
         * Builds a query string from params, which must be non-null: with sortedKey and
         * encodeValue set, {b=2, a=x y} lists a before b and encodes the value x y as x+y, with
         * pairs joined by &.
         */
        public static String getUrlParam(java.util.Map<String, String> params, boolean sortedKey, boolean escapeEmptyValue, boolean encodeValue) {
            Stream<java.util.Map.Entry<String, String>> streamMap = params.entrySet().stream();
            if (escapeEmptyValue) {
                streamMap = streamMap.filter(entry -> StringUtilPlus.isNotBlank(entry.getValue()));
            }
            if (sortedKey) {
                streamMap = streamMap.sorted(java.util.Map.Entry.comparingByKey());
            }
            Stream<String> streamStr;
            if (encodeValue) {
                streamStr = streamMap.map(entry -> {
                    String value;
                    try {
                        value = URLEncoder.encode(entry.getValue(), StringUtilPlus.UTF_8);
                    } catch (Exception e) {
                        // A null value makes URLEncoder throw, which lands here, so the raw value
                        // is used and the failure is only logged.
                        log.error("======URLEncoder.encode[{}] error, use original value!", entry.getValue(), e);
                        value = entry.getValue();
                    }
                    return StringUtilPlus.join(entry.getKey(), "=", value);
                });
            } else {
                streamStr = streamMap.map(entry -> StringUtilPlus.join(entry.getKey(), "=", entry.getValue()));
            }
            return streamStr.collect(Collectors.joining("&"));
        }
    }

}
