package unnamed;

public class PackedData {
}
