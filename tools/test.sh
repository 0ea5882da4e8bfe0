#!/usr/bin/env bash
# The test command: `mvn -B verify`, then each test that failed runs once more, in a JVM of its class's
# own as at first (the compose rule's wrong-thread race, README "Tests"). A test that fails again fails.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/surefire-reports
mvn -B verify -Dmaven.test.failure.ignore=true
# Class#test+test,… for the tests that failed; a class that failed outside its tests runs whole.
failed=$(python3 - <<'PY'
import glob, xml.etree.ElementTree as ET
out = []
for f in sorted(glob.glob("target/surefire-reports/TEST-*.xml")):
    s = ET.parse(f).getroot()
    if s.get("failures", "0") == "0" and s.get("errors", "0") == "0": continue
    cls = s.get("name")
    bad = sorted({c.get("name") for c in s.iter("testcase") if c.find("failure") is not None or c.find("error") is not None})
    out.append(cls + "#" + "+".join(bad) if bad and all(b and b.isidentifier() for b in bad) else cls)
print(",".join(out))
PY
)
[ -z "$failed" ] && exit 0
echo "Running once more: $failed"
mvn -B test-compile surefire:test -Dtest="$failed"
