#!/bin/bash
# Builds the program, starts the stand-ins of the outside servers (stubs/) and then the program
# (com.sap.banking.initializers.ServerMain). Ctrl-C stops the program; the stand-ins stop with it.
# The database must be set up first (bin/setup-db.sh).
set -e
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT INT TERM
java -cp "$CP" odata.ODataAuthenticationServer & pids+=($!)
java -cp "$CP" analysis.DataAnalysisJobServer & pids+=($!)
truststore=target/push-stub-truststore.p12
rm -f "$truststore"
java -cp "$CP" push.PushNotificationServer "$truststore" & pids+=($!)
for i in $(seq 1 60); do [ -s "$truststore" ] && break; sleep 0.5; done
java -Djavax.net.ssl.trustStore="$truststore" -Djavax.net.ssl.trustStorePassword=push-stub \
     -Djavax.net.ssl.trustStoreType=PKCS12 -cp "$CP" com.sap.banking.initializers.ServerMain & pids+=($!)
wait $!
