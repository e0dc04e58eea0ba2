#!/usr/bin/env bash
# The start: runs the app from its launcher on the device stand-in (stubs/host/Device.java), with
# the stand-in update server (stubs/UpdateServer.java) in its own process. Arguments: taps; the
# device's size may be set as Robolectric qualifiers in QUALIFIERS, and PROXY=user:password puts the
# stand-in proxy (stubs/ProxyServer.java) on its network (README).
set -e
cd "$(dirname "$0")"
# the server works on a copy, which the tap "publish" changes
rm -rf target/start && mkdir -p target/start && cp -r stubs/content stubs/*.txt stubs/notifications.xml target/start/
java stubs/UpdateServer.java target/start/content target/stubs >> target/start/server.log 2>&1 & server=$!
trap 'kill $server $proxy 2>/dev/null' EXIT
proxied=()
if [ -n "${PROXY:-}" ]; then
  # the device's network goes through the stand-in proxy, which wants the credentials in PROXY
  java -Djdk.net.hosts.file=stubs/hosts stubs/ProxyServer.java 3128 "$PROXY" >> target/start/server.log 2>&1 & proxy=$!
  proxied=(-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=3128)
fi
until (exec 3<>/dev/tcp/127.0.0.1/4433) 2>/dev/null; do sleep 0.3; kill -0 $server; done
mvn -q test -Dtest=Device -Dtaps="$*" -Dqualifiers="${QUALIFIERS:-}" -Dserver.content=target/start/content \
  -Dserver.log=target/start/server.log "${proxied[@]}" -Dsurefire.failIfNoSpecifiedTests=false
