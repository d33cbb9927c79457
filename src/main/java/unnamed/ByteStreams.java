package unnamed;

public class ByteStreams {
}
