/*
 * Holds one category's display name, image name and search keyword, plus sub-category text and
 * several int and boolean view flags. The five-argument constructor sets name, image name,
 * keyword, the sub-category flag and the sub-category string; everything else stays at its
 * default. Values change only through setters, and only setSubCategories checks its input.
 */
package com.meldatix.Pojo;

public class Category {

    //<editor-fold desc="Category Fields">
    private String reference;
    /**
     * Flags and ints default to false and 0; reference starts null, while every other string
     * starts as "".
     */
    private boolean isPlusAdded;
    private int selected;
    private int state;
    private boolean shouldHideView;
    private boolean temp;
    private boolean isFavorite;
    private String categoryName = "";
    private String categoryImageName = "";
    private String keyword = "";
    private boolean hasSubCategory;
    private String subCategories="";
    private String categoryKeyword="";
    //</editor-fold>

    //<editor-fold desc="Category Parameterized Constructor">
    public Category(String categoryName, String categoryImage, String keyword , boolean hasSubCategory,String subCategories)
    {
        this.categoryName=categoryName;
        this.categoryImageName = categoryImage;
        this.keyword = keyword;
        this.hasSubCategory = hasSubCategory;
        // Routed through setSubCategories so a null argument is stored as "", e.g. new
        // Category("a","b","c",true,null).getSubCategories() returns "".
        setSubCategories(subCategories);
    }
    //</editor-fold>

    //<editor-fold desc="Category Constructor">
    public Category()
    {

    }
    //</editor-fold>

    //<editor-fold desc="Getter/Setter">
    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public boolean isShouldHideView() {
        return shouldHideView;
    }

    public void setShouldHideView(boolean shouldHideView) {
        this.shouldHideView = shouldHideView;
    }

    public boolean isPlusAdded() {
        return isPlusAdded;
    }

    public void setIsPlusAdded(boolean isPlusAdded) {
        this.isPlusAdded = isPlusAdded;
    }

    public int getState() {
        return state;
    }

    public int getSelected() {
        return selected;
    }

    /**
     * selected and state are plain ints with no range check; both start at 0.
     */
    public void setSelected(int selected) {
        this.selected = selected;
    }

    public void setState(int state) {
        this.state = state;
    }
    public boolean isFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }
    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryImageName() {
        return categoryImageName;
    }

    public void setCategoryImageName(String categoryImageName) {
        this.categoryImageName = categoryImageName;
    }

    /**
     * keyword and categoryKeyword are separate fields; setting one leaves the other unchanged.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    //<editor-fold desc="sub Category Getter/Setter">
    public boolean isHasSubCategory() {
        return hasSubCategory;
    }

    /**
     * hasSubCategory is independent of subCategories; setting the flag neither checks nor alters
     * the string.
     */
    public void setHasSubCategory(boolean hasSubCategory) {
        this.hasSubCategory = hasSubCategory;
    }

    public String getSubCategories() {
        return subCategories;
    }

    /**
     * Normalises null to "", so getSubCategories never returns null; any other string, including
     * an empty one, is stored unchanged.
     */
    public void setSubCategories(String subCategories) {
        if(subCategories==null)
            this.subCategories = "";
        else
            this.subCategories = subCategories;
    }

    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }
   //</editor-fold>

    public String getCategoryKeyword() {
        return categoryKeyword;
    }

    public void setCategoryKeyword(String categoryKeyword) {
        this.categoryKeyword = categoryKeyword;
    }
    //</editor-fold>
}
