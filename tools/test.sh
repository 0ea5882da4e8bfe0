#!/usr/bin/env bash
# The test command: `mvn -B verify`, then each test class that failed runs once more, in a JVM of its
# own as at first (the compose rule's wrong-thread race, README "Tests"). A class that fails again fails.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/surefire-reports
mvn -B verify -Dmaven.test.failure.ignore=true
failed=$(grep -lE '<testsuite[^>]* (failures|errors)="[1-9]' target/surefire-reports/TEST-*.xml | sed 's#.*/TEST-##; s#\.xml$##' | paste -sd, - || true)
[ -z "$failed" ] && exit 0
echo "Running once more: $failed"
mvn -B test-compile surefire:test -Dtest="$failed"
