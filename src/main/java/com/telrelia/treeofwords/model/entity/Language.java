/*
 * A Sugar ORM row for one language that records whether it is selected and holds its keyword
 * paging state: the page index, the total count and the update date.
 */
package com.telrelia.treeofwords.model.entity;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

import java.util.Date;

public class Language extends SugarRecord {

    // Sugar's update() finds the row by its unique columns
    @Unique
    private String code;
    private String name;
    private boolean selected;
    private int keywordPageIndex;
    // -1 until the server's total is known, so that keywords are loaded before the first game
    private int totalKeywordCount = -1;
    /**
     * Starts at epoch zero rather than null, so a new row's date is earlier than any real one.
     */
    private Date updateDate = new Date(0);

    /**
     * Sugar needs the empty constructor to build the rows it loads.
     */
    public Language() {
    }

    public Language(String code, String name, boolean selected) {
        this.code = code;
        this.name = name;
        this.selected = selected;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getKeywordPageIndex() {
        return keywordPageIndex;
    }

    public void setKeywordPageIndex(int keywordPageIndex) {
        this.keywordPageIndex = keywordPageIndex;
    }

    public int getTotalKeywordCount() {
        return totalKeywordCount;
    }

    public void setTotalKeywordCount(int totalKeywordCount) {
        this.totalKeywordCount = totalKeywordCount;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
}
