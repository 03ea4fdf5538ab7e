package widget;

/**
 * The list items a DialogParams may carry. No dialog sets them.
 */
public final class ListHolder {
}
