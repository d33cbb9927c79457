package unnamed;

public class Scene extends Widget implements Callback {
}
