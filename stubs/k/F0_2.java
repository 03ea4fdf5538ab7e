package k;

/**
 * Stand-in for AppCompat's list popup, named only by SpinnerSelectionListener's default branch.
 * Field c is its drop-down list.
 */
public class F0_2 {
    public t0 c;
}
