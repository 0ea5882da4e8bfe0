#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin): copies src/main/java less the files listed in
# not-built.txt (one path under src/main/java a line; '#' starts a comment) into
# target/main-src, which is what the build compiles.
set -euo pipefail
OUT=target/main-src
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r src/main/java/. "$OUT/"
n=0
while read -r f; do
  [ -n "$f" ] || continue
  rm -f "$OUT/$f"; n=$((n + 1))
done < <(sed -e 's/#.*//' -e 's/[[:space:]]*$//' not-built.txt)
echo "sources: $(find "$OUT" -name '*.kt' -o -name '*.java' | wc -l) built, $n not yet built"
