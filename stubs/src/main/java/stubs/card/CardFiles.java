// Files of the stand-in tax smart card under <sdcstub.dir> (system property sdcstub.dir, or env
// SDCSTUB_DIR): card.properties (settings), keys and certificate written by CardSetup, and the card's
// own state in card-state/ (state.properties, reader-present, card-present). Not part of the product.
package stubs.card;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

final class CardFiles {

    static final String READER_PRESENT = "reader-present";
    static final String CARD_PRESENT = "card-present";
    static final String STATE = "state.properties";

    private CardFiles() {
    }

    static Path dir() {
        String dir = System.getProperty("sdcstub.dir", System.getenv("SDCSTUB_DIR"));
        if (dir == null) {
            throw new IllegalStateException("Set -Dsdcstub.dir=<dir> or SDCSTUB_DIR");
        }
        return Path.of(dir);
    }

    static Path stateDir() {
        return dir().resolve("card-state");
    }

    static boolean readerPresent() {
        return Files.exists(stateDir().resolve(READER_PRESENT));
    }

    /** Identifies one insertion of the card into a plugged reader; null when no card is in. */
    static String sessionKey() {
        try {
            Path reader = stateDir().resolve(READER_PRESENT);
            Path card = stateDir().resolve(CARD_PRESENT);
            if (!Files.exists(reader) || !Files.exists(card)) {
                return null;
            }
            return Files.readString(reader).trim() + "/" + Files.readString(card).trim();
        } catch (IOException e) {
            return null;
        }
    }

    static Properties load(Path file) {
        Properties properties = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return properties;
    }

    static void save(Path file, Properties properties) {
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                properties.store(writer, "stand-in tax card state");
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    static Properties settings() {
        return load(dir().resolve("card.properties"));
    }

    static Properties state() {
        return load(stateDir().resolve(STATE));
    }

    static void saveState(Properties state) {
        save(stateDir().resolve(STATE), state);
    }

    static byte[] read(String name) {
        try {
            return Files.readAllBytes(dir().resolve(name));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + name + " (run stubs/setup.sh)", e);
        }
    }

    static PrivateKey privateKey(String pemName) throws Exception {
        String pem = new String(read(pemName), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "");
        byte[] der = Base64.getMimeDecoder().decode(pem);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    static PublicKey publicKey(String derName) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(read(derName)));
    }

    static void sleep() {
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
