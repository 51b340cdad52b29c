// Stand-in for a connection to the tax smart card (T=1) and its basic channel: APDUs go to
// CardApplet. A handle dies when the card is removed or re-inserted. Not part of the product.
package stubs.card;

import java.nio.ByteBuffer;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

final class StubCard extends Card {

    private static final ATR ATR = new ATR(new byte[] {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01});

    private final String session;
    private final Channel channel = new Channel();
    private boolean open = true;

    StubCard(String session) {
        this.session = session;
    }

    @Override
    public ATR getATR() {
        return ATR;
    }

    @Override
    public String getProtocol() {
        return "T=1";
    }

    @Override
    public CardChannel getBasicChannel() {
        return channel;
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        throw new CardException("Logical channels not supported");
    }

    /**
     * Empty in this stub, so no other connection is locked out. The javax.smartcardio contract has
     * beginExclusive request exclusive access to the card.
     */
    @Override
    public void beginExclusive() {
    }

    @Override
    public void endExclusive() {
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        throw new CardException("Control commands not supported");
    }

    @Override
    public void disconnect(boolean reset) throws CardException {
        if (open && reset && session.equals(CardFiles.sessionKey())) {
            CardApplet.getInstance().reset();
        }
        open = false;
    }

    private void check() throws CardException {
        if (!open) {
            throw new IllegalStateException("Card has been disconnected");
        }
        if (!session.equals(CardFiles.sessionKey())) {
            throw new CardException("Card removed");
        }
    }

    private final class Channel extends CardChannel {
        @Override
        public Card getCard() {
            return StubCard.this;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            check();
            return CardApplet.getInstance().process(command);
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            byte[] in = new byte[command.remaining()];
            command.get(in);
            byte[] out = transmit(new CommandAPDU(in)).getBytes();
            response.put(out);
            return out.length;
        }

        @Override
        public void close() throws CardException {
            throw new IllegalStateException("Cannot close the basic channel");
        }
    }
}
