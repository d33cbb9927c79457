package unnamed;

public class StringCodec {
}
