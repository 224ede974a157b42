/*
 * Runs a login handshake as a state machine kept in state. sendRequest opens the connection.
 * handlePacket then acts only on the message kind expected for the current state and moves
 * forward: an init reply triggers two outgoing packets, a captcha packet stores the image and
 * prompts the user, a result packet yields the uin, and a status message with code 3 is
 * acknowledged and ends the login. isDone, isFailed and getProgress all read the same state, and
 * dispatchAction finishes the flow once the user acts.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class LoginTask extends Task {
    /**
     * Steps 0 to 4 double as quarters in getProgress, so their order and STATE_DONE's value
     * matter; STATE_FAILED is negative so progress reports 0.
     */
    private static final int INIT_SENT = 0;
    private static final int WAITING_CAPTCHA = 1;
    private static final int CAPTCHA_RECEIVED = 2;
    private static final int WAITING_LOGIN_OK = 3;

    private static final int STATE_DONE = 4;
    private static final int STATE_FAILED = -1;

    /**
     * Stays null unless a subtype 5 result packet passes both checks, and the final step fails
     * without it.
     */
    String uin;
    private String password;
    private String host;
    private String port;
    private int state;

    public LoginTask(String password, String host, String port) {
        super(true, false);
        this.password = password;
        this.host = host;
        this.port = port;
        this.uin = null;
    }

    protected final void sendRequest() throws NetException {
        // An empty password fails at once, without connecting and without throwing, so callers
        // must check isFailed.
        if(password.length() == 0) {
            state = STATE_FAILED;
            return;
        }
        try {
            Handler.connection.connect(host + ":" + port);
            state = INIT_SENT;
        } catch (NetException e) {
            state = STATE_FAILED;
            throw e;
        }
    }

    protected final boolean handlePacket(Message msg) throws NetException {
        try {
            boolean handled = false;
            switch (state) {
                case INIT_SENT:
                    // Any other message in this state is left unhandled and the state stays the
                    // same.
                    if (msg instanceof InitPacket
                            && ((InitPacket) msg).getCode() == 1) {
                        Handler.connection.send(new InitPacket());
                        byte[] payload = new byte[8];
                        Bytes.writeInt(payload, 0, 65536L);
                        Bytes.writeInt(payload, 4, 0L);
                        Handler.connection.send(new Packet(23, 12, 12L, new byte[0], payload));
                        state = WAITING_CAPTCHA;
                        handled = true;
                    }
                    break;
                case WAITING_CAPTCHA:
                    if (msg instanceof Packet) {
                        Packet packet = (Packet) msg;
                        if (packet.getType() == 23 && packet.getSubtype() == 13) {
                            byte[] payload = packet.getPayload();
                            // Walks the payload as consecutive fields: each step reads a field and
                            // an int key at offset, then skips 4 bytes plus the field's length;
                            // keys other than 1 and 2 are ignored.
                            for (int offset = 0; offset < payload.length;) {
                                byte[] value = Bytes.readField(payload, offset);
                                int key = Bytes.readIntAt(payload, offset);
                                offset += 4 + value.length;
                                switch (key) {
                                    case 1:
                                        String mimeType = Bytes.decodeString(value);
                                        System.out.println("captcha image type: " + mimeType);
                                        break;
                                    case 2:
                                        Config.setCaptcha(Image.createImage(value, 0, value.length));
                                        break;
                                }
                            }
                            // The prompt is shown even when no key 2 field arrived, in which case
                            // no captcha image was stored.
                            Handler.showCaptchaPrompt();
                            state = CAPTCHA_RECEIVED;
                            handled = true;
                        }
                        break;
                    }
                    break;
                case CAPTCHA_RECEIVED:
                    if (msg instanceof Packet) {
                        Packet packet = (Packet) msg;

                        if (packet.getType() == 23 && packet.getSubtype() == 5) {
                            byte[] payload = packet.getPayload();
                            // Either check marks the login failed before throwing, so isFailed is
                            // already true when the caller sees the exception.
                            if (Bytes.readIntAt(payload, 0) != 1) {
                                state = STATE_FAILED;
                                throw new NetException(232, 0, (byte) 0);
                            }
                            if (Bytes.readIntAt(payload, 10) != 0x2D00) {
                                state = STATE_FAILED;
                                throw new NetException(232, 1, (byte) 0);
                            }

                            uin = String.valueOf(Bytes.readUInt(payload, 46, false));
                            state = WAITING_LOGIN_OK;
                            handled = true;
                            break;
                        }

                        // Subtype 1 advances without setting uin, so the status message that
                        // follows ends in a failure with code 230.
                        if (packet.getType() == 23 && packet.getSubtype() == 1) {
                            state = WAITING_LOGIN_OK;
                            handled = true;
                        }
                    }
                    break;
                case WAITING_LOGIN_OK:
                    if (msg instanceof StatusPacket
                            && ((StatusPacket) msg).getCode() == 3) {
                        // The ack is sent before uin is checked, so it goes out even when the
                        // login then fails.
                        Handler.connection.sendAck();

                        handled = true;

                        if (uin != null) {
                            state = STATE_DONE;
                        } else {
                            state = STATE_FAILED;
                            throw new NetException(230, 0, (byte) 0);
                        }
                    }
                    break;
            }
            return handled;
        } catch (NetException e) {
            // A non-fatal NetException leaves state unchanged so later packets can still be
            // handled; either way the exception propagates.
            if (e.fatal) {
                state = STATE_FAILED;
            }
            throw e;
        }
    }

    public final boolean isDone() {
        return state == STATE_DONE;
    }

    public final boolean isFailed() {
        return state == STATE_FAILED;
    }

    public final int getProgress() {
        // For example WAITING_LOGIN_OK gives 100 * 3 / 4 = 75, while INIT_SENT and STATE_FAILED
        // both give 0.
        if (state <= 0) {
            return 0;
        }
        return 100 * state / STATE_DONE;
    }

    public final void dispatchAction(int actionType) {

        // Action 1 saves uin and password, then falls through to finish like 2 and 3; any other
        // action does nothing.
        switch(actionType) {
            case 1:
                System.out.println("new uin: " + uin);
                Config.save(uin, password);
                // falls through
            case 2:
            case 3:
                Handler.onLoginFinished();
                break;
        }
    }

}
