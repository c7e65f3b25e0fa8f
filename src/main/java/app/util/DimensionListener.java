package app.util;

/**
 * Callback for dimension changes
 */
public interface DimensionListener {

    /**
     * Receives the new width and height after a dimension change.
     */
    public void onDimensionsChanged(int width, int height);
}
