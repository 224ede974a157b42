/*
 * Sends one message from the wrapped TextPacket or BinaryRequest as a single type 0x04, subtype
 * 0x06 packet on the shared connection. sendRequest chooses between two byte layouts, mode 1 and
 * mode 2. The choice depends on the command kind, values and flags on its PacketReader, and Config
 * setting 162. sendRequest then builds the bytes and sends them. No reply is awaited: handlePacket
 * consumes nothing and isDone is true from the start, so the task counts as complete once created.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class LoginRequest extends Task {
    private int counter;
    private TextPacket textRequest;
    private BinaryRequest binaryRequest;
    /**
     * Set from the low 32 bits of the current time; it is written as the message cookie, and in
     * mode 2 a second time inside the header.
     */
    public int sequence = -1;

    public LoginRequest(Command command) {
        super(false, true);
        // Starts at 0xFFFF; the counter is written only into mode 2 packets.
        counter = 0xFFFF;

        sequence = (int)System.currentTimeMillis();
        // The command must be one of these two types; otherwise both fields stay null and
        // sendRequest fails on the reader lookup.
        if (command instanceof TextPacket) {
            this.binaryRequest = null;
            this.textRequest = (TextPacket) command;
        } else if (command instanceof BinaryRequest) {
            this.textRequest = null;
            this.binaryRequest = (BinaryRequest) command;
        }
    }

    protected final void sendRequest() {
        counter--;

        PacketReader r = (textRequest != null ? textRequest.getReader() : binaryRequest.getReader());
        int mode = 1;
        // Unicode is chosen only when value 79 is not -1 and flag 2 is set.
        boolean unicode = r.getValue(79) == -1 ? false : r.hasFlag(2);

        if (binaryRequest != null && r.getValue(79) != -1 && r.hasFlag(1)) {
            mode = 2;
        }
        // Any of these three conditions selects mode 2; mode 1 reads textRequest.text, so a
        // BinaryRequest must meet one of them.
        if (textRequest != null && textRequest.code >= 1000 && textRequest.code <= 1004) {
            mode = 2;
        }
        if (Config.isEnabled(162)
                && r.hasFlag(1)
                && r.getValue(76) != 38
                && r.getValue(76) != 4
                && r.getValue(79) != -1) {
            mode = 2;
        }

        if (mode == 1) {
            byte[] text = unicode
                    ? Bytes.wrapUnicode(Bytes.encodeText(textRequest.text))
                    : Bytes.wrap(Bytes.encodeText(textRequest.text));
            String recipient = r.getPayload(0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            Bytes.writeInt(out, sequence, true); // message cookie
            // The mode is written twice, as an int and as a short, so for mode 1 both fields hold
            // 1.
            Bytes.writeInt(out, mode, true);
            Bytes.writeShort(out, mode, true); // channel
            // The length prefix is one byte taken from the string length, while the bytes come
            // from getBytes in the platform default encoding.
            Bytes.writeByte(out, recipient.length());
            Bytes.writeBytes(out, recipient.getBytes());
            body.reset();
            Bytes.writeShort(body, 1281, true);
            if (unicode) {
                Bytes.writeShort(body, 2, true);
                Bytes.writeShort(body, 262, true);
            } else {
                Bytes.writeShort(body, 1, true);
                Bytes.writeByte(body, 1);
            }
            Bytes.writeShort(body, 257, true);
            // Counts the 4-byte flag int plus the text, so a 5-byte encoded text gives 9.
            Bytes.writeShort(body, 4 + text.length, true);
            Bytes.writeInt(body, unicode ? 131072 : 0, true);
            Bytes.writeBytes(body, text);
            // The body is nested under type 2, followed by empty type 6 and, when Config 162 is
            // enabled, empty type 3.
            Bytes.writeTlv(out, 2, body.toByteArray());
            Bytes.writeTlv(out, 6, null);
            if (Config.isEnabled(162)) {
                Bytes.writeTlv(out, 3, null);
            }
            Packet p = new Packet(0x04, 0x06, 0, new byte[0], out.toByteArray());
            Handler.connection.send(p);
        } else if (mode == 2) {
            byte[] payloadArray = Bytes.wrap(r.getPayload(0));

            byte[] data;
            byte[] extraData;

            if (binaryRequest == null) {
                data = Bytes.wrap(Bytes.encodeText(textRequest.text), true);
                extraData = new byte[0];
            } else {
                data = Bytes.wrap(binaryRequest.data);
                extraData = Bytes.wrap(binaryRequest.prefix);
            }

            int packetSize;
            if (binaryRequest == null) {
                // Sizes match exactly what is written below: 163 fixed bytes for text, and for
                // binary 192 plus the zero byte after extraData, 14 of the extra bytes being
                // address fields; a 3-byte recipient with 10 bytes of text gives 176.
                packetSize = 163 + payloadArray.length + data.length;
            } else {
                packetSize = 192 + payloadArray.length + data.length + extraData.length + 1;
            }

            int pos = 0;
            byte[] packetData = new byte[packetSize];

            Bytes.writeInt(packetData, pos, sequence); pos += 4; // message cookie
            Bytes.writeInt(packetData, pos, mode); pos += 4;
            Bytes.writeShort(packetData, pos, 2); pos += 2; // channel

            // recipient uin string
            Bytes.writeByte(packetData, pos, payloadArray.length);
            pos++;
            System.arraycopy(payloadArray, 0, packetData, pos, payloadArray.length);
            pos += payloadArray.length;

            Bytes.writeShort(packetData, pos, 5); pos += 2;
            if (binaryRequest == null) {
                // Covers everything after this field up to the last four bytes: 163 - 15 - 4 = 144
                // fixed bytes for text, plus the data.
                Bytes.writeShort(packetData, pos, 144 + data.length, true);
            } else {
                Bytes.writeShort(packetData, pos, 173 + data.length + extraData.length + 1);
            }
            pos += 2;

            Bytes.writeShort(packetData, pos, 0); pos += 2;
            Bytes.writeInt(packetData, pos, sequence); pos += 4;
            Bytes.writeInt(packetData, pos, 0L); pos += 4;
            // Copies 16 bytes from Handler.capabilityGuid, which must hold at least that many.
            System.arraycopy(Handler.capabilityGuid, 0, packetData, pos, 16); pos += 16;
            Bytes.writeInt(packetData, pos, 655362L); pos += 4;
            Bytes.writeShort(packetData, pos, 1); pos += 2;
            Bytes.writeInt(packetData, pos, 983040L); pos += 4;
            // Binary requests add two type/length pairs, type 3 with the 4-byte local address and
            // type 5 with the 2-byte local port, 14 bytes in all.
            if (binaryRequest != null) {
                Bytes.writeShort(packetData, pos, 3);
                Bytes.writeShort(packetData, pos + 2, 4);
                System.arraycopy(Handler.connection.getLocalAddress(), 0, packetData, pos + 4, 4);
                pos += 8;
                Bytes.writeShort(packetData, pos, 5);
                Bytes.writeShort(packetData, pos + 2, 2);
                Bytes.writeShort(packetData, pos + 4, Handler.connection.getLocalPort());
                pos += 6;
            }
            Bytes.writeShort(packetData, pos, 10001); pos += 2;

            if (binaryRequest == null) {
                // Counts from after this field to the final four bytes, so the text layout gives
                // 104 fixed bytes plus the data.
                Bytes.writeShort(packetData, pos, 104 + data.length, true);
            } else {
                Bytes.writeShort(packetData, pos, 119 + data.length + extraData.length + 1);
            }
            pos += 2;

            Bytes.writeShort(packetData, pos, 6912); pos += 2;
            Bytes.writeShort(packetData, pos, 2048); pos += 2;
            Bytes.writeInt(packetData, pos, 0L); pos += 4;
            Bytes.writeInt(packetData, pos, 0L); pos += 4;
            Bytes.writeInt(packetData, pos, 0L); pos += 4;
            Bytes.writeInt(packetData, pos, 0L); pos += 4;
            Bytes.writeShort(packetData, pos, 0); pos += 2;
            Bytes.writeByte(packetData, pos, 3); pos++;
            if (binaryRequest == null) {
                Bytes.writeInt(packetData, pos, 0L);
            } else {
                Bytes.writeInt(packetData, pos, 4L);
            }
            pos += 4;
            // The same counter value goes in both slots around 14; with the decrements before and
            // after, the first send writes 65534 into both.
            Bytes.writeShort(packetData, pos, counter, false); pos += 2;
            Bytes.writeShort(packetData, pos, 14, false); pos += 2;
            Bytes.writeShort(packetData, pos, counter, false); pos += 2;
            Bytes.writeInt(packetData, pos, 0L); pos += 4;
            Bytes.writeInt(packetData, pos, 0L); pos += 4;
            Bytes.writeInt(packetData, pos, 0L); pos += 4;

            if (binaryRequest == null) {
                Bytes.writeShort(packetData, pos, textRequest.code, false);
            }  else {
                Bytes.writeShort(packetData, pos, binaryRequest.code, false);
            }
            pos += 2;
            Bytes.writeShort(packetData, pos, Bytes.toShort(Config.getValue(192)), false); pos += 2;
            Bytes.writeShort(packetData, pos, 1, false); pos += 2;

            if (binaryRequest == null) {
                // The length includes the zero byte written right after the data.
                Bytes.writeShort(packetData, pos, data.length + 1, false); pos += 2;
                System.arraycopy(data, 0, packetData, pos, data.length); pos += data.length; // encoded content
                Bytes.writeByte(packetData, pos, 0); pos++;
                Bytes.writeInt(packetData, pos, 0L); pos += 4;
                Bytes.writeInt(packetData, pos, -256L); pos += 4;
                Bytes.writeInt(packetData, pos, 637534208L); pos += 4;
                // Handler.clientInfo must hold at least 38 bytes.
                System.arraycopy(Handler.clientInfo, 0, packetData, pos, 38); pos += 38; // client info string
            } else {
                Bytes.writeShort(packetData, pos, 1, false); pos += 2;
                Bytes.writeByte(packetData, pos, 0); pos++;
                Bytes.writeShort(packetData, pos, 41, false); pos += 2;
                Bytes.writeInt(packetData, pos, -265481511L); pos += 4;
                Bytes.writeInt(packetData, pos, 814863121L); pos += 4;
                Bytes.writeInt(packetData, pos, -1915289584L); pos += 4;
                Bytes.writeInt(packetData, pos, 1258702382L); pos += 4;
                Bytes.writeShort(packetData, pos, 0); pos += 2;
                Bytes.writeInt(packetData, pos, 4L, false); pos += 4;
                System.arraycopy(Bytes.wrap("File"), 0, packetData, pos, 4); pos += 4;
                Bytes.writeInt(packetData, pos, 256L); pos += 4;
                Bytes.writeInt(packetData, pos, 65536L); pos += 4;
                Bytes.writeInt(packetData, pos, 0L); pos += 4;
                Bytes.writeShort(packetData, pos, 0); pos += 2;
                Bytes.writeByte(packetData, pos, 0); pos++;
                // Counts every byte after this field to the end of the binary block: the 4-byte
                // data length, the data, a 4-byte constant, the 2-byte extraData length,
                // extraData, its zero byte and two final ints.
                Bytes.writeInt(packetData, pos, 18 + data.length + extraData.length + 1, false); pos += 4;
                Bytes.writeInt(packetData, pos, data.length, false); pos += 4;
                System.arraycopy(data, 0, packetData, pos, data.length); pos += data.length;
                Bytes.writeInt(packetData, pos, -1937636830L); pos += 4;
                // Includes the zero byte written after extraData.
                Bytes.writeShort(packetData, pos, extraData.length + 1, false); pos += 2;
                System.arraycopy(extraData, 0, packetData, pos, extraData.length); pos += extraData.length;
                Bytes.writeByte(packetData, pos, 0); pos++;
                Bytes.writeInt(packetData, pos, binaryRequest.id, false); pos += 4;
                Bytes.writeInt(packetData, pos, 35970L, false); pos += 4;
            }

            // The last four bytes are type 3 with length 0, outside the lengths written above.
            Bytes.writeShort(packetData, pos, 3, true); pos += 2;
            Bytes.writeShort(packetData, pos, 0);

            Packet p = new Packet(0x04, 0x06, 0, new byte[0], packetData);
            Handler.connection.send(p);
        }
        // The second decrement means successive sends write 65534, then 65532, and so on.
        counter--;
    }

    protected final boolean handlePacket(Message msg) {
        return false;
    }

    public final boolean isDone() {
        return true;
    }

    public final boolean isFailed() {
        return false;
    }
}
