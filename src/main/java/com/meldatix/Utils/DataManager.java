/*
 * A lazily created, process-wide singleton through which screens pass flags and choices to each
 * other with plain getters and setters. Nothing is persisted: the values last only as long as the
 * process and start again at 0, false or an empty search text. One screen sets a value before
 * starting or returning to another, which reads it, so that order across screens is what carries
 * the state. LoginActivity, for example, reads signUpselected when it is first created to pick its
 * page.
 */
package com.meldatix.Utils;

/**
 * Holds the screens' shared state for the running app, one instance.
 */
public class DataManager {

    private static DataManager instance;

    private int hide;
    private int hideEditFromAll;
    private boolean favadded;
    private boolean favrem;
    private int savedSearch;
    /**
     * Starts empty instead of null, so readers can call string methods on it before any search is
     * saved.
     */
    private String saveSearch = "";
    private int select;
    private int sortItem;
    private int sortItemSelected;
    private int titleToCategory;
    private int customDialogSelection;
    private int fromLogin;
    private int fromPostBusiness;
    private int signUpselected;

    private DataManager() {
    }

    /**
     * Synchronized, so two threads calling this first at the same time cannot create two
     * instances.
     */
    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public int getHide() {
        return hide;
    }

    public void setHide(int hide) {
        this.hide = hide;
    }

    public int getHideEditFromAll() {
        return hideEditFromAll;
    }

    public void setHideEditFromAll(int hideEditFromAll) {
        this.hideEditFromAll = hideEditFromAll;
    }

    public boolean isFavadded() {
        return favadded;
    }

    public void setIsFavadded(boolean favadded) {
        this.favadded = favadded;
    }

    public boolean isFavrem() {
        return favrem;
    }

    public void setIsFavrem(boolean favrem) {
        this.favrem = favrem;
    }

    public int getSavedSearch() {
        return savedSearch;
    }

    public void setSavedSearch(int savedSearch) {
        this.savedSearch = savedSearch;
    }

    public String getSaveSearch() {
        return saveSearch;
    }

    public void setSaveSearch(String saveSearch) {
        this.saveSearch = saveSearch;
    }

    public int getSelect() {
        return select;
    }

    public void setSelect(int select) {
        this.select = select;
    }

    public int getSortItem() {
        return sortItem;
    }

    public void setSortItem(int sortItem) {
        this.sortItem = sortItem;
    }

    public int getSortItemSelected() {
        return sortItemSelected;
    }

    public void setSortItemSelected(int sortItemSelected) {
        this.sortItemSelected = sortItemSelected;
    }

    public int getTitleToCategory() {
        return titleToCategory;
    }

    public void setTitleToCategory(int titleToCategory) {
        this.titleToCategory = titleToCategory;
    }

    public int getCustomDialogSelection() {
        return customDialogSelection;
    }

    public void setCustomDialogSelection(int customDialogSelection) {
        this.customDialogSelection = customDialogSelection;
    }

    public int getFromLogin() {
        return fromLogin;
    }

    public void setFromLogin(int fromLogin) {
        this.fromLogin = fromLogin;
    }

    public int getFromPostBusiness() {
        return fromPostBusiness;
    }

    public void setFromPostBusiness(int fromPostBusiness) {
        this.fromPostBusiness = fromPostBusiness;
    }

    public int getSignUpselected() {
        return signUpselected;
    }

    /**
     * LoginActivity opens sign-up for 1 and log-in for any other value.
     */
    public void setSignUpselected(int signUpselected) {
        this.signUpselected = signUpselected;
    }
}
