package unnamed;

public class GameContext {
}
