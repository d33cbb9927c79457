package unnamed;

public class ListElement extends Widget {
}
