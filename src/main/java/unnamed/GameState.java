package unnamed;

public class GameState extends Resources {
}
