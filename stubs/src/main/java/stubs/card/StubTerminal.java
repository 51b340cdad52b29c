// Stand-in for the smart card reader "SDC Stub Reader 0" and the tax card slot: the card is in while
// <sdcstub.dir>/card-state/card-present exists (stubs/card.sh insert|remove). Not part of the product.
package stubs.card;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

final class StubTerminal extends CardTerminal {

    static final String NAME = "SDC Stub Reader 0";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Card connect(String protocol) throws CardException {
        // The protocol is ignored; the JDK terminal rejects an unknown one with
        // IllegalArgumentException.
        String session = CardFiles.sessionKey();
        if (session == null) {
            throw new CardNotPresentException("No card present in " + NAME);
        }
        CardApplet.getInstance().connect(session);
        return new StubCard(session);
    }

    @Override
    public boolean isCardPresent() {
        return CardFiles.sessionKey() != null;
    }

    @Override
    public boolean waitForCardPresent(long timeout) {
        return waitFor(true, timeout);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) {
        return waitFor(false, timeout);
    }

    private boolean waitFor(boolean present, long timeout) {
        // A negative timeout returns at once; CardTerminal throws IllegalArgumentException.
        long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        while (isCardPresent() != present && System.currentTimeMillis() < end) {
            CardFiles.sleep();
        }
        return isCardPresent() == present;
    }

    @Override
    public String toString() {
        return "PC/SC terminal " + NAME;
    }
}
