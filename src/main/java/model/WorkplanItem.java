package model;

/**
 * One row of the ASHA dashboard: a category name, its count and the colour resource of its badge.
 */
public class WorkplanItem {
    private final String name;
    private final int count;
    private final int color;

    public WorkplanItem(String name, int count, int color) {
        this.name = name;
        this.count = count;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    /** A colour resource ID. */
    public int getColor() {
        return color;
    }
}
