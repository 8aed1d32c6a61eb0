/*
 * Stand-in for the pull-to-refresh library's ILoadingLayout (not served from a Maven repository),
 * written from this app's calls: the label of the loading row.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

    void setLastUpdatedLabel(CharSequence label);
}
