#!/usr/bin/env bash
# The start command: starts the backend stand-in, launches MainActivity under Robolectric, prints
# the texts on screen after each step and saves a screenshot (target/screen.png, or -Dshot=FILE).
#   bash tools/start.sh ['tap TEXT; type FIELD=VALUE; back; shot FILE']
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
  -Dsteps="${1:-}" ${2:+-Dshot="$2"} 2>&1 | grep -E '^(== |\[backend\])|ERROR|FAIL|Exception' || true
