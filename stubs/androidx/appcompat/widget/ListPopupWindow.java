package androidx.appcompat.widget;

/**
 * Stand-in for AppCompat's list popup, named only by SpinnerSelectionListener's default branch.
 * Field mDropDownList is its drop-down list.
 */
public class ListPopupWindow {
    public DropDownListView mDropDownList;
}
