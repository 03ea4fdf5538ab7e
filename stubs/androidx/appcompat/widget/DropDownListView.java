package androidx.appcompat.widget;

/**
 * Stand-in for AppCompat's drop-down list view, named only by SpinnerSelectionListener's default
 * branch.
 */
public class DropDownListView {
    public boolean listSelectionHidden;

    public void setListSelectionHidden(boolean hidden) {
        this.listSelectionHidden = hidden;
    }
}
