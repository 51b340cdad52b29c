// Stand-in for the PC/SC reader list: one reader, "SDC Stub Reader 0", present while the marker file
// <sdcstub.dir>/card-state/reader-present exists (stubs/card.sh plug|unplug). Not part of the product.
package stubs.card;

import java.util.Collections;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class StubTerminalFactorySpi extends TerminalFactorySpi {

    private static final StubTerminal TERMINAL = new StubTerminal();
    private final Terminals terminals = new Terminals();

    // TerminalFactory.getInstance passes its params object here (null by default)
    public StubTerminalFactorySpi(Object params) {
    }

    @Override
    protected CardTerminals engineTerminals() {
        return terminals;
    }

    private static final class Terminals extends CardTerminals {
        private boolean lastCardPresent;
        private boolean changed;

        @Override
        public synchronized List<CardTerminal> list(State state) throws CardException {
            if (!CardFiles.readerPresent()) {
                return Collections.emptyList();
            }
            boolean present = TERMINAL.isCardPresent();
            boolean match;
            switch (state) {
                case CARD_PRESENT: match = present; break;
                case CARD_ABSENT: match = !present; break;
                case CARD_INSERTION: match = changed && present; break;
                case CARD_REMOVAL: match = changed && !present; break;
                default: match = true;
            }
            return match ? List.of(TERMINAL) : Collections.emptyList();
        }

        @Override
        public synchronized boolean waitForChange(long timeout) throws CardException {
            // A negative timeout returns at once; CardTerminals throws IllegalArgumentException.
            long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
            // As lastCardPresent starts false, a first call with a card already in returns at
            // once; CardTerminals says a first call blocks until a change.
            while (TERMINAL.isCardPresent() == lastCardPresent && System.currentTimeMillis() < end) {
                CardFiles.sleep();
            }
            changed = TERMINAL.isCardPresent() != lastCardPresent;
            lastCardPresent = TERMINAL.isCardPresent();
            return changed;
        }
    }
}
