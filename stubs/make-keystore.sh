#!/usr/bin/env bash
# Stand-in for the appliance's own keystore, which these machines lack: where no keystore stands at the
# path that HttpsServerStarter.main names, this makes a self-signed one there with keytool
# (JKS, CN=localhost, store and key password as main names them).
set -e
ks=/backbox/backbox-3.0/app-server/apache-tomcat-7.0.37/bin/keystore.jks
pass=KEYSTORE_PASSWORD_PLACEHOLDER
[ -f "$ks" ] && exit 0
mkdir -p "$(dirname "$ks")"
keytool -genkeypair -keystore "$ks" -storetype JKS -storepass "$pass" -keypass "$pass" -alias backbox \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext SAN=dns:localhost
