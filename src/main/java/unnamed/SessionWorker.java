package unnamed;

public class SessionWorker {
}
