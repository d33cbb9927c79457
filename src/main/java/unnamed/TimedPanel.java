package unnamed;

public class TimedPanel {
}
