/*
 * Abstract base for rows imported from Excel. Subclasses supply a map from column title to field
 * name, and titleToFieldMap adds a rowNum entry to it so each row's number is bound too.
 */
package cn.talretia.common.model.poi;

import java.util.Map;

public abstract class ExcelImportDto {

    private Integer rowNum;

    /**
     * Writes into the subclass's map directly, so prepareTitleToFieldMap must return a mutable map
     * or put will throw. A subclass entry keyed "rowNum" is overwritten.
     */
    public Map<String, String> titleToFieldMap() {
        Map<String, String> titleToFieldMap = prepareTitleToFieldMap();
        titleToFieldMap.put("rowNum", "rowNum");
        return titleToFieldMap;
    }

    protected abstract Map<String, String> prepareTitleToFieldMap();

    public Integer getRowNum() {
        return this.rowNum;
    }

    public void setRowNum(final Integer rowNum) {
        this.rowNum = rowNum;
    }
}
