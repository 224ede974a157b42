/*
 * Wraps a byte array as a Message that encodes to a two-byte length field followed by the data, so
 * 10 data bytes encode to 12 bytes.
 */
package unnamed;

public final class PrefixedPacket extends Message {
   
   byte[] data;
   
   public PrefixedPacket(byte data[]) {
      this.data = data;
   }
   
   public final byte[] encode() {
      byte[] packet = new byte[data.length + 2];
      Bytes.writeShort(packet, 0, data.length, false); // length of remaining packet
      System.arraycopy(data, 0, packet, 2, data.length);
      return packet;
   }
   
   
   /**
    * offset and length are unused; the whole array is stored as given, without copying.
    */
   public static Message wrap(byte data[], int offset, int length) {

      return new PrefixedPacket(data);
   } 
   
}
