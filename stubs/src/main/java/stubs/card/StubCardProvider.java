// Stand-in for the PC/SC smart card reader holding the tax smart card: a java.security.Provider
// that offers the javax.smartcardio TerminalFactory type "SdcStub". Loaded with
// -Djava.security.properties=<file> (security.provider.13=stubs.card.StubCardProvider) and chosen with
// -Djavax.smartcardio.TerminalFactory.DefaultType=SdcStub. Not part of the product.
package stubs.card;

import java.security.Provider;

public final class StubCardProvider extends Provider {

    public static final String TYPE = "SdcStub";

    public StubCardProvider() {
        super("SdcStubCard", "1.0", "Stand-in tax smart card reader (javax.smartcardio)");
        put("TerminalFactory." + TYPE, StubTerminalFactorySpi.class.getName());
    }
}
