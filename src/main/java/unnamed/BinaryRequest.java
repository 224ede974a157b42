/*
 * A file request to the reader: data names the file, prefix describes it and id is its size.
 */
package unnamed;

public final class BinaryRequest extends Command {
    public String data;
    public String prefix;
    public int id;

    public BinaryRequest(PacketReader reader, long messageId, String data, String prefix, int id) {
        super(messageId, null, reader.get(0), 1);
        this.reader = reader;
        this.data = data;
        this.prefix = prefix;
        this.id = id;
    }
}
