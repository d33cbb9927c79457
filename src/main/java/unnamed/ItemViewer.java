package unnamed;

public class ItemViewer {
}
