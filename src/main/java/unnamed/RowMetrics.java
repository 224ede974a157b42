/*
 * What a row of the list shows: its indent in pixels, text, color and node.
 */
package unnamed;

public final class RowMetrics {
    public int indent;
    public String text;
    public int color;
    public Node node;
}
