package unnamed;

public class LoaderThread {
}
