#!/bin/bash
# Build-time part of the servers' stand-in (stubs/server): the TLS key store its HttpsServer uses,
# the trust store and hosts file given to the test JVM (surefire argLine), and the tiny APKs the
# sample todo list names, made by aapt from stubs/data/apk/<name>/AndroidManifest.xml.
# usage: standin.sh <out dir> <framework-res.apk>
set -e
out=$(realpath -m "$1"); fw=$(realpath "$2"); names="update-server.example apps.box.example enablers.example pfs.example"
cd "$(dirname "$0")"
rm -rf "$out"; mkdir -p "$out/apk"
san=$(printf 'dns:%s,' $names)
keytool -genkeypair -keystore "$out/server.jks" -storetype JKS -storepass standin -keypass standin -alias standin \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "SAN=${san%,}" 2>/dev/null
keytool -exportcert -keystore "$out/server.jks" -storepass standin -alias standin -file "$out/standin.cer" 2>/dev/null
keytool -importcert -noprompt -keystore "$out/trust.jks" -storetype JKS -storepass standin -alias standin -file "$out/standin.cer" 2>/dev/null
echo "127.0.0.1 $names" > "$out/hosts"
for m in data/apk/*/AndroidManifest.xml; do
  aapt package -f -M "$m" -I "$fw" -F "$out/apk/$(basename "$(dirname "$m")").apk"
done
