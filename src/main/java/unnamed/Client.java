/*
 * The MIDlet: sets the program going and shows the contact list.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class Client extends MIDlet {

    protected void startApp() {
        if (Handler.connection == null) {
            new TabRegistry();
            Handler.connection = new SocketLink();
            new Thread(new Handler()).start();
            Handler.show(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
