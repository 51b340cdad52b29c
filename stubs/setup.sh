#!/usr/bin/env bash
# Stand-in setup for the tax smart card (keys, certificate, card state, TLS stores: stubs.card.CardSetup) and
# for the card's PKI applet behind PKCS#11 (a SoftHSM2 token holding the same client key and certificate,
# token PIN = card PIN). Builds nothing: run `mvn -q -f stubs/pom.xml package` first.
# Usage: stubs/setup.sh <dir> [taxCoreUrl] [uid] [tin] [pin]   (taxCoreUrl default https://localhost:8443)
set -euo pipefail
[ $# -ge 1 ] || { echo "usage: $0 <dir> [taxCoreUrl] [uid] [tin] [pin]" >&2; exit 2; }
here="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$1"
dir="$(cd "$1" && pwd)"
url="${2:-https://localhost:8443}"
module=/usr/lib/softhsm/libsofthsm2.so

if ! command -v softhsm2-util >/dev/null || ! command -v pkcs11-tool >/dev/null || [ ! -e "$module" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq softhsm2 opensc >/dev/null
fi

java -cp "$here/target/sdccore-stubs-1.0.0.jar:$here/target/lib/*" stubs.card.CardSetup "$dir" "$url" "${@:3}"
pin="$(sed -n 's/^pin=//p' "$dir/card.properties")"

rm -rf "$dir/tokens"
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir/tokens" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label SdcStubCard --pin "$pin" --so-pin 87654321 >/dev/null
softhsm2-util --import "$dir/card-key.pk8.pem" --token SdcStubCard --label client --id 01 --pin "$pin" >/dev/null
pkcs11-tool --module "$module" --token-label SdcStubCard --login --pin "$pin" \
    --write-object "$dir/card-cert.der" --type cert --id 01 --label client >/dev/null

echo "security.provider.13=stubs.card.StubCardProvider" > "$dir/card.security"
echo "SoftHSM2 token SdcStubCard ready (SOFTHSM2_CONF=$dir/softhsm2.conf); provider file $dir/card.security"
