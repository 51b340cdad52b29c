#!/usr/bin/env bash
# Builds and starts the program with the stand-ins for what this machine lacks: the tax card and
# its reader, the card's PKCS#11 token (SoftHSM2), the TaxCore API server, the ESC/POS printer,
# the serial customer display and a removable drive (see README).
# Usage: ./start.sh [data-dir]   (default ./run-data; the program runs in <data-dir>/bin)
set -euo pipefail
root="$(cd "$(dirname "$0")" && pwd)"
data="$(realpath -m "${1:-$root/run-data}")"
pki="$data/pki"

for p in softhsm2 opensc socat xvfb trayer libgtk-3-0 libgl1 libxtst6 libxxf86vm1; do
    dpkg -s "$p" >/dev/null 2>&1 || missing="${missing:-} $p"
done
if [ -n "${missing:-}" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi

mvn -q -B -f "$root/stubs/pom.xml" install
mvn -q -B -f "$root/pom.xml" package -DskipTests dependency:copy-dependencies -DincludeScope=runtime

[ -f "$pki/card.properties" ] || bash "$root/stubs/setup.sh" "$pki"
mkdir -p "$data/bin" "$data/printer-out"
uid="$(sed -n 's/^uid=//p' "$pki/card.properties")"
[ -f "$data/config.properties" ] || printf 'sdcSerialNumber=%s\nposPrinterLineWidthChars=48\nsmartCardReaderName=SDC Stub Reader 0\nsdcTcpPort=8085\nsdcLcdPort=3\n' "$uid" > "$data/config.properties"
bash "$root/stubs/drive.sh" plug >/dev/null

cd "$data/bin"
# The program loads user.dir + "\resources\opensc-pkcs11.dll": on Linux one file of that name.
ln -sf /usr/lib/softhsm/libsofthsm2.so "$PWD\\resources\\opensc-pkcs11.dll"

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
java -cp "$root/stubs/target/sdccore-stubs-1.0.0.jar:$root/target/dependency/*" stubs.taxcore.TaxCoreServer "$pki" 8443 "$root/stubs/taxcore-data.json" >> "$data/taxcore.log" 2>&1 &
pids+=($!)
bash "$root/stubs/display.sh" 3 "$data/display.out" &
pids+=($!)
if [ -z "${DISPLAY:-}" ]; then
    Xvfb :99 -screen 0 1280x800x24 >/dev/null 2>&1 &
    pids+=($!)
    export DISPLAY=:99
    sleep 1
    trayer >/dev/null 2>&1 &
    pids+=($!)
fi

export SOFTHSM2_CONF="$pki/softhsm2.conf"
java --add-opens java.smartcardio/sun.security.smartcardio=ALL-UNNAMED \
    -Djava.security.properties="$pki/card.security" -Djavax.smartcardio.TerminalFactory.DefaultType=SdcStub -Dsdcstub.dir="$pki" \
    -Djavax.net.ssl.trustStore="$pki/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
    -Dsdcstub.printer.name=POS80 -Dsdcstub.printer.dir="$data/printer-out" \
    -cp "$root/target/classes:$root/target/dependency/*:$root/stubs/target/sdccore-stubs-1.0.0.jar" com.garlator.sdccore.Main
