/*
 * Unit tests for the helpers in CollectionUtilPlus and BeanUtilPlus, for the title-to-field map of
 * ExcelImportDto and for ExpressHelper when no method is overridden.
 */
package cn.talretia.common.utils;

import cn.talretia.common.exception.BusinessException;
import cn.talretia.common.feature.express.ExpressHelper;
import cn.talretia.common.model.poi.ExcelImportDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CollectionAndBeanUtilTest {

    @Test
    void descartesSkipsAnEmptyDimension() {
        // An empty dimension is skipped rather than emptying the product: two by nothing by two
        // still gives four pairs, and a trailing empty list does the same.
        assertEquals(List.of(List.of("a", "x"), List.of("a", "y"), List.of("b", "x"), List.of("b", "y")),
                descartes(List.of(List.of("a", "b"), List.of(), List.of("x", "y"))));
        assertEquals(List.of(List.of("a", "1"), List.of("a", "2")), descartes(List.of(List.of("a"), List.of("1", "2"), List.of())));
    }

    private static List<List<String>> descartes(List<List<String>> dimensions) {
        List<List<String>> result = new ArrayList<>();
        // The recursion starts at index 0 with an empty current combination and adds every
        // finished combination to result.
        CollectionUtilPlus.Collection.descartes(dimensions, 0, new ArrayList<>(), result);
        return result;
    }

    @Test
    void urlParamIsSortedWithoutBlanksAndEncoded() {
        Map<String, String> params = new HashMap<>(Map.of("b", "x y", "a", "1&2", "c", " "));
        // Expected output: the blank "c" entry is dropped, keys are sorted, and values are
        // URL-encoded, so "1&2" becomes "1%262" and "x y" becomes "x+y".
        assertEquals("a=1%262&b=x+y", CollectionUtilPlus.Map.getUrlParam(params, true, true, true));
    }

    @Test
    void beansAreCopiedPopulatedAndMapped() throws Exception {
        Person person = new Person();
        person.setName("Ann");
        Row row = BeanUtilPlus.copyAs(person, Row.class);
        assertEquals("Ann", row.getName());

        // The string "3" is expected to be converted into the int rowNum.
        BeanUtilPlus.populate(row, Map.of("name", "Bob", "rowNum", "3"));
        assertEquals("Bob", row.getName());
        assertEquals(3, row.getRowNum());
        // Besides the subclass's own entry, the expected map also holds rowNum mapped to itself.
        assertEquals(Map.of("姓名", "name", "rowNum", "rowNum"), row.titleToFieldMap());

        // The anonymous subclass overrides nothing, so both lookups use the inherited methods and
        // are expected to throw BusinessException.
        ExpressHelper express = new ExpressHelper() {
        };
        assertThrows(BusinessException.class, () -> express.getExpressTraces("SF", "1"));
        assertThrows(BusinessException.class, () -> express.getExpressTraces("1"));
    }

    public static class Person {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static class Row extends ExcelImportDto {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        protected Map<String, String> prepareTitleToFieldMap() {
            return new TreeMap<>(Map.of("姓名", "name"));
        }
    }
}
