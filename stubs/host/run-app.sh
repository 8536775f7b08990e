#!/usr/bin/env bash
# Starts the app as Android would, under Robolectric (stubs/host/apphost/AppHost.java), with the
# stand-in server (stubs/server) in the same process, and plays the actions of the given file.
# Usage: stubs/host/run-app.sh [actions-file] [-Dserver=http://127.0.0.1:8080/] [other -D settings]
set -euo pipefail
cd "$(dirname "$0")/../.."
actions=""
if [ $# -gt 0 ] && [ "${1#-D}" = "$1" ]; then
  actions="$(realpath "$1")"
  shift
fi
exec mvn -q -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dactions="$actions" "$@"
