/*
 * Implements a Channel over a socket opened through Connector. connect starts run on its own
 * thread, which frames each incoming packet as a 6-byte header plus body, queues it in inbox and
 * wakes Handler's monitor. send writes encoded messages under the output stream's lock and numbers
 * Envelope ids. disconnect sets closed and closes and nulls the streams, which lets the reader
 * thread end. Failures become NetException codes, which are offered to Handler.handle first and
 * thrown or reported only when not handled.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketLink extends Channel implements Runnable {
   
   private SocketConnection socket;
   private InputStream  rawIn;
   private OutputStream rawOut;
   
   /**
    * seq goes up by one on every send; nextId numbers Envelopes and starts at 2 after each
    * connect.
    */
   private int seq,
               nextId;
   
   /**
    * Maps a missing endpoint to code 121, a malformed address to 122 and other I/O failures to
    * 120.
    */
   public final synchronized void connect(String address) {
      
      try {
         this.socket = (SocketConnection) Connector.open(
            "socket://" + address,
            Connector.READ_WRITE
         );
         
         this.rawIn  = socket.openInputStream();
         this.rawOut = socket.openOutputStream();
         
         super.closed = false;
   
         super.thread = new Thread(this);
         super.thread.start();
         
         this.seq = new Random().nextInt() % 4095;
         this.nextId = 2;
         
      } catch (ConnectionNotFoundException cnfe) {  
         throw new NetException(121, 0, (byte) 0);
         
      } catch (IllegalArgumentException iae) {
         throw new NetException(122, 0, (byte) 0);
         
      } catch (IOException ioe) {
         throw new NetException(120, 0, (byte) 0);
      }
      
   }
   
   /**
    * Each close sits in its own try so that one failure cannot stop the others, and each field is
    * nulled regardless.
    */
   public synchronized final void disconnect() {
      
      super.closed = true;
      
      try {
         this.rawIn.close();
      } catch (Exception e) {} finally { this.rawIn = null; }
      
      try {
         this.rawOut.close();
      } catch (Exception e) {} finally { this.rawOut = null;   }
      
      try {
         this.socket.close();
      } catch (Exception e) {} finally { this.socket = null; }
      
      Thread.yield();
   }
   
   /**
    * With no output stream, code 123 is raised and thrown unless Handler.handle accepts it; an
    * accepted one sends nothing. The stream is read once, so a disconnect meanwhile fails the
    * write.
    */
   public final void send(Message message) {
      NetException notConnected;
      final OutputStream out = this.rawOut;
      if (out == null && 
          !Handler.handle(notConnected = new NetException(123, 0, (byte) 0))) {
         throw notConnected;
      }
      if (out == null) return;
      
      // Locking the stream keeps concurrent sends from interleaving their bytes, seq increments
      // and Envelope ids.
      synchronized (out) {
         seq++;
         
         if (message instanceof Envelope)
            ((Envelope) message).id = nextId++;
         
         try {
            byte[] outbound = message.encode();
            
            out.write(outbound);
            out.flush();
            
            Stats.addBytes(outbound.length + 51);
            if (Stats.meter.isDirty() || ProfileStore.getInstance().isForeground()) {
               Notifier.post(7, null);  
            }            
         } catch (IOException ioe) {   
            // A failed write disconnects first, so later sends see no stream, and then raises 120
            // with detail 3 unless handled.
            disconnect();
            NetException writeFailure;
            if (!Handler.handle(writeFailure = new NetException(120, 3, (byte) 0)))
               throw writeFailure;
         }       
      }
   }
   
   public final int getLocalPort() {
      try {
         return this.socket.getLocalPort();
      } catch (IOException ioe) {
         return 0;
      }  
   }
   
   public final byte[] getLocalAddress() {
      try {
         return Bytes.parseAddress(this.socket.getLocalAddress());
      } catch (IOException ioe) {
         return new byte[4];
      }
   }
    
   // reader thread: queues each received packet and wakes the handler
   public final void run() {
      int bytesRead = 0;
      byte hdrBuf[] = new byte[6];
         
      synchronized (this) { super.inbox = new Vector(); }
      try {   
         
         while (!super.closed) {
            int off = 0;
            
            // optionally poll until data is available before reading
            if (Config.getValue(64) == 1) {
               while (this.rawIn.available() == 0) {
                  Thread.sleep(250);
               }
               if (this.rawIn == null) break; 
               
            }
            
            // Read the header first
            while ( (bytesRead = this.rawIn.read(hdrBuf, off, hdrBuf.length - off)) != -1
                       && (off += bytesRead) < hdrBuf.length );
            // End of stream before a full 6-byte header ends the loop; the final check then
            // reports the hang-up.
            if (bytesRead == -1) break;
            
            // A header whose first byte is not 0x2A raises code 124.
            if (Bytes.readByte(hdrBuf, 0) != 0x2A) 
               throw new NetException(124, 0, (byte) 0);
            
            // Read the body next
            byte body[] = new byte[Bytes.readShort(hdrBuf, 4) & 0xFFFF];
            // The body length came from header bytes 4 and 5, masked to the range 0 to 65535.
            off = 0;            
            while ( (bytesRead = this.rawIn.read(body, off, body.length - off)) != -1
                       && (off += bytesRead) < body.length );
            if (bytesRead == -1) break;
            
            // join header and body into one packet
            byte p[] = new byte[hdrBuf.length + body.length];  
            // The queued packet keeps its header; for example, a 10-byte body gives a 16-byte
            // packet with the body starting at offset 6.
            System.arraycopy(hdrBuf, 0, p, 0, hdrBuf.length);
            System.arraycopy(body, 0, p, hdrBuf.length, body.length);
            
            Stats.addBytes(57 + off);

            if (ProfileStore.getInstance().isForeground()) {
               Notifier.post(7, null);
               Stats.meter.setDirty(false);            
            }
            
            // inbox has its own lock, so the consumer can remove packets while this thread keeps
            // reading.
            synchronized (super.inbox) {
               super.inbox.addElement(p);
            }
            
            // notify wakes one thread waiting on Handler's monitor to process the new packet.
            synchronized (Handler.monitor()) {
               Handler.monitor().notify();
            }
         }
      } catch (NullPointerException npe) {
         // the streams went away; report it unless we are closing anyway
         if (!super.closed) NetException.report(new NetException(120, 3, (byte) 0));
         super.closed = true;
      } 
      catch (InterruptedException ie)  {}
      catch (NetException e)       { if (!Handler.handle(e)) NetException.report(e);  }
      catch (IOException e)        { 
         NetException readFailure;
         // Read errors that happen while closing are expected and are not reported.
         if (!super.closed && !Handler.handle(
               readFailure = new NetException(120, 1, (byte) 0))) {
            NetException.report(readFailure);
         }
      }
      
      
      // remote must've hung up
      NetException hungUp;
      // Only a read that returned -1 counts as a hang-up, and only when the link was not closed
      // locally.
      if (bytesRead == -1 && 
              !super.closed && !Handler.handle(
               hungUp = new NetException(120, 4, (byte) 0))){
         NetException.report(hungUp);
      }
   }
}
