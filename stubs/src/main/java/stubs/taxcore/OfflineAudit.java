package stubs.taxcore;

// Stand-in for TaxCore's offline side of a local audit (it cannot be had here): reads the proof of
// audit request the program wrote to the removable drive and writes back the card's commands file,
// the EndProofOfAudit command signed as TaxCoreServer signs it. Not part of the product.
//
// Usage: java stubs.taxcore.OfflineAudit <sdcstub.dir> <driveRoot>
// Reads <sdcstub.dir>/card.properties (uid), <sdcstub.dir>/taxcore-key.pk8.pem and
// <driveRoot>/{uid}/{uid}.arp.json; writes <driveRoot>/{uid}-commands.json.

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

public class OfflineAudit {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: OfflineAudit <sdcstub.dir> <driveRoot>");
            System.exit(2);
        }
        Path dir = Path.of(args[0]);
        Path drive = Path.of(args[1]);
        Properties card = new Properties();
        try (Reader reader = Files.newBufferedReader(dir.resolve("card.properties"))) {
            card.load(reader);
        }
        String uid = card.getProperty("uid");

        JsonObject request = JsonParser.parseString(Files.readString(drive.resolve(uid).resolve(uid + ".arp.json"))).getAsJsonObject();
        byte[] payload = Base64.getDecoder().decode(request.get("auditRequestPayload").getAsString());
        byte[] directive = TaxCoreServer.endOfAuditDirective(TaxCoreServer.readPkcs8Pem(dir.resolve("taxcore-key.pk8.pem")), payload);

        JsonObject command = new JsonObject();
        command.addProperty("commandId", UUID.randomUUID().toString());
        command.addProperty("type", TaxCoreServer.END_PROOF_OF_AUDIT);
        command.addProperty("payload", Base64.getEncoder().encodeToString(directive));
        command.addProperty("uid", uid);
        JsonArray commands = new JsonArray();
        commands.add(command);
        Path out = drive.resolve(uid + "-commands.json");
        Files.writeString(out, commands.toString(), StandardCharsets.UTF_8);
        System.out.println("EndProofOfAudit for " + uid + " (sum=" + request.get("sum") + ", limit=" + request.get("limit") + ") written to " + out);
    }
}
