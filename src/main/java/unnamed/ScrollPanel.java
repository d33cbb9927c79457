package unnamed;

/**
 * A container that scrolls its widgets vertically; a widget in it draws at y minus the offset.
 */
public interface ScrollPanel {
    /**
     * A positive delta moves the content up; Scene clamps the offset at 0.
     */
    void scrollContent(int delta);

    int getScrollOffset();
}
