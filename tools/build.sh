#!/usr/bin/env bash
# Builds the app and runs its tests, or starts it under Robolectric.
#   bash tools/build.sh test            build and run all tests
#   bash tools/build.sh start [SECONDS] start the app for SECONDS (default 10), screenshots in target/screens/
# Installs what a clean machine lacks (Debian's aapt and framework-res), then makes the AAR jars and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
python3 tools/aars.py .
rm -rf target/build-src  # the copy step keeps files that left the scope
mode=${1:-test}
case "$mode" in
  test) mvn -B test -Dkotlin.compiler.daemon=false ;;
  start) mvn -B test -Dkotlin.compiler.daemon=false -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
           -Dlauncher.seconds="${2:-10}" -Dlauncher.screens="$PWD/target/screens" ;;
  *) echo "usage: $0 test|start [SECONDS]" >&2; exit 2 ;;
esac
