#!/usr/bin/env bash
# Android resources + AAR classes for a plain Maven build; run by exec-maven-plugin
# at generate-sources.   Usage: android-res.sh <basedir> <build-dir>
#
#  1. unzip every AAR that dependency:build-classpath listed (class-path order)
#  2. copy the AARs' res/, drop -v30+ folders and rewrite what Debian's aapt2 2.19
#     (Android 10) can't read: <macro>s, android:lStar
#  3. --stable-ids from the committed R.java files (their ids stay the real ones)
#  4. aapt2 compile + link  ->  target/android/app.ap_ and the full R.txt
#  5. the committed R classes must agree with the linked table where the resource exists (else: fail)
#  6. one R.java per library package, only the symbols of that AAR's own R.txt,
#     values from the linked table; packages with a committed R.java are skipped
#  7. the AARs' classes.jar (+ libs/*.jar) into target/classes, the test-scoped
#     AARs' into target/test-classes
#  8. com/android/tools/test_config.properties for Robolectric
set -euo pipefail
export LC_ALL=C

BASE=$(cd "$1" && pwd)
BUILD=$2
AAPT2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}   # Debian package "aapt"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}  # API 29
MIN_SDK=${MIN_SDK:-23}
MAX_RES_VERSION=${MAX_RES_VERSION:-29}    # res folders for newer APIs name attrs API 29 lacks

MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets
JAVA_SRC=$BASE/src/main/java
A=$BUILD/android
GEN_R=$BUILD/generated-sources/android-r
GEN_TEST_RES=$BUILD/generated-test-resources/android
CLASSES=$BUILD/classes
TEST_CLASSES=$BUILD/test-classes

die() { echo "android-res: $*" >&2; exit 1; }
[ -x "$AAPT2" ] || die "$AAPT2 not found (apt-get install aapt android-framework-res)"
[ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES missing (apt-get install android-framework-res)"

rm -rf "$A/aar" "$A/test-aar" "$A/res" "$A/flat" "$GEN_R" "$GEN_TEST_RES"
mkdir -p "$A/aar" "$A/test-aar" "$A/res" "$A/flat" "$GEN_R" "$GEN_TEST_RES/com/android/tools" "$CLASSES" "$TEST_CLASSES"

unzip_to() { # archive dir [unzip args...]
  local f=$1 d=$2; shift 2
  if command -v unzip >/dev/null; then unzip -q -o "$f" "$@" -d "$d" || [ $? -eq 11 ]
  else (cd "$d" && jar xf "$f"); fi
}
aar_list() { [ -f "$1" ] && tr ':' '\n' < "$1" | grep '\.aar$' || true; }
manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
APP_PKG=$(manifest_package "$MANIFEST")

# ---- 1. unzip the AARs ---------------------------------------------------------
AARS=(); TEST_AARS=()
for f in $(aar_list "$A/aars.txt"); do
  d=$A/aar/$(basename "$f" .aar); mkdir -p "$d"; unzip_to "$f" "$d"; AARS+=("$d")
done
for f in $(aar_list "$A/test-aars.txt"); do      # all scopes: keep the test-only ones
  grep -qxF "$f" <(aar_list "$A/aars.txt") && continue
  d=$A/test-aar/$(basename "$f" .aar); mkdir -p "$d"; unzip_to "$f" "$d"; TEST_AARS+=("$d")
done

# ---- 2. library res, made readable for aapt2 2.19 + API 29 ---------------------
LIB_RES=()        # class-path order: first = highest priority
for d in "${AARS[@]}"; do
  [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ] || continue
  r=$A/res/$(basename "$d"); cp -r "$d/res" "$r"; LIB_RES+=("$r")
done
if [ ${#LIB_RES[@]} -gt 0 ]; then
  # folders for API > MAX_RES_VERSION (values-v31, color-v31, ...) reference attrs,
  # colors and styles that framework-res 29 lacks: leave them out
  for q in $(find "$A/res" -mindepth 2 -maxdepth 2 -type d -name '*-v[0-9]*'); do
    v=${q##*-v}; [[ $v =~ ^[0-9]+$ ]] && [ "$v" -gt "$MAX_RES_VERSION" ] && rm -rf "$q"
  done
  VALUES=$(find "$A/res" -path '*/values*' -name '*.xml')
  # <macro> (AAPT2 of build-tools 31+, material >= 1.8): inline @macro/x, drop definitions
  grep -ohE '<macro name="[^"]*">[^<]*</macro>' $VALUES \
    | sed -E -e 's/[|&\\]/\\&/g' \
             -e 's#<macro name="([^"]*)">[[:space:]]*(.*[^[:space:]])[[:space:]]*</macro>#s|@macro/\1\\b|\2|g#' \
    > "$A/macros.sed" || true
  if [ -s "$A/macros.sed" ]; then
    files=$(grep -rlF '@macro/' "$A/res" || true)
    [ -z "$files" ] || sed -i -E -f "$A/macros.sed" $files
    sed -i -E '/<macro name="[^"]*">[^<]*<\/macro>/d' $VALUES
  fi
  # styleables naming framework attrs newer than API 29 (androidx.core: android:lStar):
  # a local stand-in attr keeps R.styleable.X_android_lStar for the library's code
  "$AAPT2" dump resources "$FRAMEWORK_RES" 2>/dev/null \
    | sed -n 's/^ *resource 0x0101[0-9a-f]* attr\/\([A-Za-z0-9_]*\) PUBLIC.*/\1/p' | sort -u > "$A/framework-attrs.txt"
  [ -s "$A/framework-attrs.txt" ] || die "could not list the attrs of $FRAMEWORK_RES"
  for x in $(grep -ohE '<attr name="android:[A-Za-z0-9_]+"' $VALUES | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' \
             | sort -u | comm -23 - "$A/framework-attrs.txt"); do
    echo "android-res: android:$x is newer than framework-res: local stand-in attr android_$x"
    sed -i -E "s#<attr name=\"android:$x\"[[:space:]]*/>#<attr name=\"android_$x\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g" $VALUES
  done
fi

# ---- 3. stable ids from the committed R classes --------------------------------
LIB_PKGS=$(for d in "${AARS[@]}"; do manifest_package "$d/AndroidManifest.xml"; done | sort -u)
COMMITTED=()      # "package=path"
while IFS= read -r f; do
  pkg=$(sed -n 's/^package \([A-Za-z0-9_.]*\);.*/\1/p' "$f" | head -1)
  if [ "$pkg" = "$APP_PKG" ] || grep -qxF "$pkg" <<<"$LIB_PKGS"; then COMMITTED+=("$pkg=$f"); fi
done < <(find "$JAVA_SRC" -name R.java 2>/dev/null | sort)

# R.java -> "type name decimal"; styleable arrays -> "styleable[] name v1,v2,..."
r_java_symbols() {
  awk '
    match($0, /static final class [A-Za-z_]+/) { split(substr($0, RSTART, RLENGTH), w, " "); t = w[4]; next }
    /static final int [A-Za-z0-9_]+ *= *-?[0-9]+;/ {
      s = $0; sub(/.*static final int /, "", s); gsub(/[ ;]/, "", s); split(s, kv, "="); print t, kv[1], kv[2]; next }
    /^[ \t]*[A-Za-z0-9_]+ *= *new int\[\] *\{/ {
      s = $0; n = s; sub(/=.*/, "", n); gsub(/[ \t]/, "", n)
      sub(/.*\{/, "", s); sub(/\}.*/, "", s); gsub(/[ \t]/, "", s); print "styleable[]", n, s }
  ' "$1"
}
# R.java spells style Theme.App as Theme_App: find the real (dotted) names
{ grep -rhoE '<[a-z-]+ [^>]*name="[A-Za-z0-9_]+(\.[A-Za-z0-9_]+)+"' "$APP_RES" "$A/res" 2>/dev/null || true; } \
  | sed -E 's/.*name="([^"]*)"/\1/' | sort -u | awk '{ m = $0; gsub(/\./, "_", m); print m, $0 }' > "$A/dotted-names.txt"
for e in "${COMMITTED[@]}"; do
  r_java_symbols "${e#*=}" | awk -v P="$APP_PKG" -v DOT="$A/dotted-names.txt" '
    BEGIN { while ((getline l < DOT) > 0) { split(l, p, " "); real[p[1]] = p[2] } }
    $1 != "styleable" && $1 != "styleable[]" {
      printf "%s:%s/%s = 0x%08x\n", P, $1, (($2 in real) ? real[$2] : $2), $3 }'
done | sort -u > "$A/stable-ids.txt"

# ---- 4. aapt2 ---------------------------------------------------------------------
R_ARGS=()         # aapt2: the last -R wins, so lowest priority first, the app last
for ((i = ${#LIB_RES[@]} - 1; i >= 0; i--)); do
  z=$A/flat/$(basename "${LIB_RES[$i]}").zip
  "$AAPT2" compile --dir "${LIB_RES[$i]}" -o "$z"; R_ARGS+=(-R "$z")
done
if [ -d "$APP_RES" ]; then "$AAPT2" compile --dir "$APP_RES" -o "$A/flat/app.zip"; R_ARGS+=(-R "$A/flat/app.zip"); fi
ASSET_ARGS=()
[ -d "$APP_ASSETS" ] && ASSET_ARGS+=(-A "$APP_ASSETS")
for d in "${AARS[@]}"; do [ -d "$d/assets" ] && ASSET_ARGS+=(-A "$d/assets"); done
LINK=("$AAPT2" link -o "$A/app.ap_" --manifest "$MANIFEST" -I "$FRAMEWORK_RES"
      --auto-add-overlay --no-version-vectors --min-sdk-version "$MIN_SDK"
      --stable-ids "$A/stable-ids.txt" --emit-ids "$A/ids.txt"
      --output-text-symbols "$A/R.txt" "${ASSET_ARGS[@]}" "${R_ARGS[@]}")
echo "${LINK[*]}" > "$A/aapt2-link-command.txt"
if ! "${LINK[@]}" > "$A/aapt2-link.log" 2>&1; then cat "$A/aapt2-link.log" >&2; die "aapt2 link failed"; fi
grep -v "warn: generated id 'android:id/" "$A/aapt2-link.log" || true

# linked table -> "type name decimal", "styleable[] name v1,v2"
awk '
  function hex(s,   i, v) { v = 0; s = tolower(s); sub(/^0x/, "", s)
    for (i = 1; i <= length(s); i++) v = v * 16 + index("0123456789abcdef", substr(s, i, 1)) - 1
    return v }
  $1 == "int"   { print $2, $3, ($4 ~ /^0x/ ? hex($4) : $4) }
  $1 == "int[]" { out = ""; for (i = 5; i < NF; i++) { v = $i; sub(/,/, "", v); if (v != "") out = out (out == "" ? "" : ",") hex(v) }
                  print "styleable[]", $3, out }
' "$A/R.txt" > "$A/symbols.txt"

# ---- 5. committed R classes == linked table --------------------------------------
bad=0
for e in "${COMMITTED[@]}"; do
  r_java_symbols "${e#*=}" | awk -v F="$A/symbols.txt" -v P="${e%%=*}" '
    BEGIN { while ((getline l < F) > 0) { split(l, p, " "); v[p[1] " " p[2]] = p[3] } }
    { k = $1 " " $2
      if (!(k in v)) next      # a field whose resource the app does not ship: left unchecked
      if (v[k] != $3) { printf "android-res: %s.R.%s.%s = %s, resources say %s\n", P, $1, $2, $3, v[k]; bad = 1 } }
    END { exit bad }' >&2 || bad=1
done
# ... and a committed library R must hold every symbol its AAR's code may use
for e in "${COMMITTED[@]}"; do
  for d in "${AARS[@]}"; do
    [ "$(manifest_package "$d/AndroidManifest.xml")" = "${e%%=*}" ] && [ -s "$d/R.txt" ] || continue
    r_java_symbols "${e#*=}" | awk '{ print $1, $2 }' | sort -u > "$A/committed-names.txt"
    awk '{ print ($1 == "int[]" ? "styleable[]" : $2), $3 }' "$d/R.txt" | sort -u \
      | comm -23 - "$A/committed-names.txt" | sed "s#^#android-res: ${e%%=*}.R lacks (used by $(basename "$d")): #" >&2
    [ -z "$(awk '{ print ($1 == "int[]" ? "styleable[]" : $2), $3 }' "$d/R.txt" | sort -u | comm -23 - "$A/committed-names.txt")" ] || bad=1
  done
done
[ $bad -eq 0 ] || die "committed R classes disagree with the resources (above)"

# ---- 6. library R classes -----------------------------------------------------------
COMMITTED_PKGS=$(for e in "${COMMITTED[@]}"; do echo "${e%%=*}"; done)
for d in "${AARS[@]}"; do
  pkg=$(manifest_package "$d/AndroidManifest.xml")
  if [ -s "$d/R.txt" ] && ! grep -qxF "$pkg" <<<"$COMMITTED_PKGS"; then echo "$pkg $d/R.txt"; fi
done | awk '{ f[$1] = f[$1] " " $2 } END { for (p in f) print p f[p] }' | while read -r pkg files; do
  out=$GEN_R/${pkg//./\/}/R.java; mkdir -p "$(dirname "$out")"
  cat $files | awk '{ print ($1 == "int[]" ? "styleable[]" : $2), $3 }' | sort -u | awk -v F="$A/symbols.txt" -v P="$pkg" '
    BEGIN { while ((getline l < F) > 0) { split(l, p, " "); v[p[1] " " p[2]] = p[3] } }
    { k = $1 " " $2; if (!(k in v)) next            # symbol of another version of a dependency
      t = ($1 == "styleable[]") ? "styleable" : $1
      body[t] = body[t] (($1 == "styleable[]") ? sprintf("    public static final int[] %s = { %s };\n", $2, v[k]) \
                                               : sprintf("    public static final int %s = %s;\n", $2, v[k])) }
    END { printf "package %s;\n\n// generated by tools/android-res.sh\npublic final class R {\n  private R() {}\n", P
          for (t in body) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", t, t, body[t]
          print "}" }' > "$out"
done

# ---- 7. classes of the AARs ---------------------------------------------------------
extract_classes() { # dest aar-dir...
  local dest=$1 d j; shift
  for d in "$@"; do
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip_to "$j" "$dest"; fi
    done
  done
}
extract_classes "$CLASSES" "${AARS[@]}"
extract_classes "$TEST_CLASSES" "${TEST_AARS[@]}"

# ---- 8. Robolectric: manifest + binary resources ---------------------------------
cat > "$GEN_TEST_RES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$A/app.ap_
android_custom_package=$APP_PKG
EOF
echo "android-res: ${#AARS[@]} AARs (+${#TEST_AARS[@]} test), $(grep -c '^int ' "$A/R.txt") symbols, $(find "$GEN_R" -name R.java | wc -l) library R classes generated, committed R kept: ${COMMITTED_PKGS//$'\n'/ }"
