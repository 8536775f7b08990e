/*
 * One showcase step saved as a Sugar ORM row. Each field becomes a column, and the viewed flag
 * records whether the step has been shown.
 */
package com.quanetro.dbmodule.dbmodels;

import com.orm.SugarRecord;

/**
 * One step of a screen's showcase (tap-target) sequence. Colours are hex without '#'.
 */
public class ShowCaseObject extends SugarRecord {
    private String viewName;
    /**
     * An Integer rather than an int, so a step can have no component id and store null.
     */
    private Integer componentId;
    private String componentType;
    private String title;
    private String desc;
    private String mainColor;
    private String subColor;
    /**
     * Defaults to false, so a newly created step counts as not shown yet.
     */
    private boolean viewed;

    /**
     * Sugar ORM builds loaded rows through this no-argument constructor.
     */
    public ShowCaseObject() {
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public Integer getComponentId() {
        return componentId;
    }

    public void setComponentId(Integer componentId) {
        this.componentId = componentId;
    }

    public String getComponentType() {
        return componentType;
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getMainColor() {
        return mainColor;
    }

    public void setMainColor(String mainColor) {
        this.mainColor = mainColor;
    }

    public String getSubColor() {
        return subColor;
    }

    public void setSubColor(String subColor) {
        this.subColor = subColor;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }
}
