#!/usr/bin/env bash
# Android step of the Maven build (exec-maven-plugin, generate-sources). Usage: android-res.sh BASEDIR BUILDDIR ANDROID_ALL_JAR "EXCLUDED" [APP_ID VERSION_CODE VERSION_NAME]
# 0 target/app-src: symlinks to src/main/java and stubs/java, less the committed R.java and the EXCLUDED patterns (pom: app.excluded)
# 1 unpack aars (pom order = dependents first); classes.jar + libs/*.jar -> target/classes (test-only aars: target/test-classes)
# 2 aapt2 (Debian package aapt): src/main/res + every aar res -> target/android/resources.ap_, R sources -> target/generated-sources/aapt;
#   as Gradle's merger, the linked manifest (target/android/AndroidManifest.xml) names the app APP_ID, its classes stay in the manifest's package,
#   with the build's versionCode / versionName
# 3 committed src/main/java/<pkg>/R.java: its ids are pinned (--stable-ids) and checked; the generated app R is compiled
# 4 com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1 TARGET=$2 ANDROID_ALL=$3 EXCLUDED=${4:-}
AAPT2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
W=$TARGET/android GEN=$TARGET/generated-sources/aapt MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
APP_ID=${5:-$APP_PKG} VERSION_CODE=${6:-1} VERSION_NAME=${7:-1.0}
COMMITTED_R=$BASE/src/main/java/${APP_PKG//.//}/R.java
if [ ! -x "$AAPT2" ] || [ ! -f "$FRAMEWORK" ] || ! command -v unzip >/dev/null; then
  [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null || { echo "need: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
rm -rf "$GEN"; mkdir -p "$W" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

# ---- 0. the sources in the build
SRC=$TARGET/app-src; rm -rf "$SRC"; mkdir -p "$SRC"
read -r -a PATTERNS <<< "$(echo "$EXCLUDED" | tr '\n' ' ')"
for root in "$BASE/src/main/java" "$BASE/stubs/java"; do
  [ -d "$root" ] || continue
  (cd "$root" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's#^\./##') | while read -r f; do
    [ "$root/$f" = "$COMMITTED_R" ] && continue
    for p in "${PATTERNS[@]}"; do [[ $f == $p ]] && continue 2; done
    mkdir -p "$SRC/$(dirname "$f")"; ln -s "$root/$f" "$SRC/$f"
  done
done

# ---- 1. aars, in the order of the pom's generated list
tr ':' '\n' < "$W/aars-all.txt" | grep . > "$W/all.lst" || true
tr ':' '\n' < "$W/aars-main.txt" | grep . > "$W/main.lst" || true
grep -o '<artifactId>[^<]*</artifactId><version>[^<]*</version><type>aar' "$BASE/pom.xml" |
  sed -E 's#<artifactId>(.*)</artifactId><version>(.*)</version>.*#/\1-\2.aar#' > "$W/pom-order.lst"
awk 'FNR==NR { o[++n]=$0; next } { p[++m]=$0 }
     END { for (i=1;i<=n;i++) for (j=1;j<=m;j++) if (!u[j] && substr(p[j], length(p[j])-length(o[i])+1) == o[i]) { print p[j]; u[j]=1 }
           for (j=1;j<=m;j++) if (!u[j]) print p[j] }' "$W/pom-order.lst" "$W/all.lst" > "$W/ordered.lst"
# library part redone only if the aar list, this script or android-all changed, or target/classes was cleaned
KEY=$( { cat "$W/ordered.lst" "$0"; echo "$ANDROID_ALL"; } | md5sum | cut -d' ' -f1)
STAMPS=("$TARGET/classes/.android-aars" "$TARGET/test-classes/.android-aars")
if [ "$(cat "${STAMPS[@]}" 2>/dev/null | tr -d '\n')" != "$KEY$KEY" ]; then
  rm -rf "$W/aars" "$W/flat" "$W/fwx"; mkdir -p "$W/aars" "$W/flat" "$W/fwx/res/values"
  i=0
  while read -r aar; do
    i=$((i+1)); d=$W/aars/$(printf '%03d' $i)-$(basename "$aar" .aar)
    unzip -q -o "$aar" classes.jar 'libs/*' 'res/*' 'assets/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || [ $? = 11 ]
    dest=$TARGET/test-classes; grep -qxF "$aar" "$W/main.lst" && dest=$TARGET/classes
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? = 11 ]; fi
    done
  done < "$W/ordered.lst"
  # ---- 2a. Debian's framework-res is API 29; libraries use e.g. android:attr/lStar, android:color/system_* (31+).
  # Every public android.R id of android-all that framework-res lacks goes into a tiny extra "android" package (2nd -I).
  "$AAPT2" dump resources "$FRAMEWORK" 2>/dev/null |
    sed -nE 's/^ *resource 0x[0-9a-f]+ ([a-z]+)\/([A-Za-z0-9_.]+).*/\1 \2/p' | sort -u > "$W/fwx/have.txt"
  javap -constants -cp "$ANDROID_ALL" 'android.R$attr' 'android.R$color' 'android.R$dimen' 'android.R$string' \
      'android.R$style' 'android.R$id' 'android.R$integer' 'android.R$bool' 'android.R$drawable' |
    awk '/^public final class android\.R\$/ { t=$4; sub(/.*\$/, "", t) }
         /public static final int [A-Za-z0-9_]+ = [0-9]+;/ { gsub(";", ""); print t, $5, $7 }' > "$W/fwx/api.txt"
  awk 'FNR==NR { have[$1" "$2]=1; next }
       !(($1" "$2) in have) { n=$2; gsub(/_/, ".", n); if (!($1 == "style" && (($1" "n) in have))) print }' "$W/fwx/have.txt" "$W/fwx/api.txt" |
    awk 'BEGIN { print "<resources>" }
         { t=$1; n=$2; id=sprintf("0x%08x", $3)
           if (t=="attr") v="<attr name=\"" n "\"" (n=="lStar" ? " format=\"float\"" : "") "/>"
           else if (t=="color" || t=="drawable") v="<" t " name=\"" n "\">#ff000000</" t ">"
           else if (t=="dimen") v="<dimen name=\"" n "\">0dp</dimen>"
           else if (t=="string") v="<string name=\"" n "\"></string>"
           else if (t=="style") { gsub(/_/, ".", n); v="<style name=\"" n "\"/>" }
           else if (t=="id") v="<item type=\"id\" name=\"" n "\"/>"
           else if (t=="integer") v="<integer name=\"" n "\">0</integer>"
           else v="<bool name=\"" n "\">false</bool>"
           print "  " v "<public type=\"" t "\" name=\"" n "\" id=\"" id "\"/>" }
         END { print "</resources>" }' > "$W/fwx/res/values/values.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$W/fwx/AndroidManifest.xml"
  "$AAPT2" compile --dir "$W/fwx/res" -o "$W/fwx/res.zip"
  "$AAPT2" link -x -o "$W/fwx/framework-extras.apk" --manifest "$W/fwx/AndroidManifest.xml" "$W/fwx/res.zip"
  for s in "${STAMPS[@]}"; do echo "$KEY" > "$s"; done
fi
LIBS=("$W"/aars/*)   # highest resource priority first

# ---- 2b. compile resources (aapt2 -R: last one wins, so lowest priority first, app last)
OVERLAYS=() ASSETS=()
for ((k=${#LIBS[@]}-1; k>=0; k--)); do
  d=${LIBS[k]} z=$W/flat/$(basename "${LIBS[k]}").zip
  [ -d "$d/assets" ] && ASSETS+=(-A "$d/assets")
  [ -d "$d/res" ] || continue
  OVERLAYS+=(-R "$z")
  [ -f "$z" ] && continue
  if grep -rqs '<macro ' "$d/res"/values*/; then   # Android 10's aapt2 predates <macro>: inline them
    grep -h '<macro name=' "$d/res"/values*/*.xml | sed -E 's#^\s*<macro name="([^"]+)">([^<]*)</macro>\s*$#\1 \2#' > "$d/macros.txt"
    grep -rl '@macro/' "$d/res" | while read -r f; do
      awk 'FNR==NR { m[$1]=$2; next } /<macro name=/ { next }
           { out=""; while (match($0, /@macro\/[A-Za-z0-9_]+/)) {
               out=out substr($0, 1, RSTART-1) m[substr($0, RSTART+7, RLENGTH-7)]; $0=substr($0, RSTART+RLENGTH) }
             print out $0 }' "$d/macros.txt" "$f" > "$f.tmp" && mv "$f.tmp" "$f"
    done
  fi
  "$AAPT2" compile --dir "$d/res" -o "$z"
done
"$AAPT2" compile --dir "$BASE/src/main/res" -o "$W/flat/app.zip"
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets" "${ASSETS[@]}")
STABLE=()
if [ -f "$COMMITTED_R" ]; then   # committed R -> stable ids; R.style.A_B is style "A.B": map back via declared style names
  grep -rhoE '<style name="[A-Za-z0-9_.]+"' "$BASE/src/main/res" "$W/aars"/*/res 2>/dev/null | sed -E 's/<style name="(.*)"/\1/' |
    sort -u | awk '{ u=$0; gsub(/\./, "_", u); print u, $0 }' > "$W/styles.txt"
  awk -v pkg="$APP_ID" 'FNR==NR { real[$1]=$2; next }
       /static final class/ { t=$0; sub(/.*class +/, "", t); sub(/[ {].*/, "", t) }
       /static (final )?int [A-Za-z0-9_]+ *= *(0x)?[0-9a-f]+;/ && t != "styleable" { l=$0; sub(/.*static (final )?int +/, "", l); split(l, a, /[ =;]+/)
         n=a[1]; if (t == "style" && (n in real)) n=real[n]; v=a[2]; if (v !~ /^0x/) v=sprintf("0x%08x", v); print pkg ":" t "/" n " = " v }' "$W/styles.txt" "$COMMITTED_R" > "$W/stable-ids.txt"
  STABLE=(--stable-ids "$W/stable-ids.txt")
fi
rm -rf "$W/java"; mkdir -p "$W/java"
sed -e "s#package=\"$APP_PKG\"#package=\"$APP_ID\" android:versionCode=\"$VERSION_CODE\" android:versionName=\"$VERSION_NAME\"#" -e "s#android:name=\"\.#android:name=\"$APP_PKG.#" "$MANIFEST" > "$W/AndroidManifest.xml"
"$AAPT2" link -o "$W/resources.ap_" --manifest "$W/AndroidManifest.xml" --custom-package "$APP_PKG" -I "$FRAMEWORK" -I "$W/fwx/framework-extras.apk" \
  "${OVERLAYS[@]}" -R "$W/flat/app.zip" --auto-add-overlay "${ASSETS[@]}" "${STABLE[@]}" --java "$W/java" --output-text-symbols "$W/R.txt"

# ---- 2c. R classes
if [ -f "$COMMITTED_R" ]; then   # every pinned id must have come out as committed
  awk 'FNR==NR { id[$1]=$2; next } { split($1, a, /[:\/]/); n=a[3]; gsub(/\./, "_", n); k=a[2] "/" n
       if (!(k in id)) missing++
       else if (id[k] != $3) { bad++; print "[android-res] id mismatch " k ": " id[k] " != " $3 > "/dev/stderr" } }
       END { if (missing) print "[android-res] " missing " names of the committed R have no resource (not used by the built code)"
             exit bad ? 1 : 0 }' <(awk '$1=="int" { print $2 "/" $3, $4 }' "$W/R.txt") "$W/stable-ids.txt"
fi
cp -r "$W/java"/. "$GEN"/
for d in "${LIBS[@]}"; do   # each library R holds only its own symbols (aar R.txt), with the final ids
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [ ! -f "$GEN/${pkg//.//}/R.java" ] || continue
  mkdir -p "$GEN/${pkg//.//}"
  awk -v pkg="$pkg" 'FNR==NR { k=$2 " " $3; v=$0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k]=v; arr[k]=($1=="int[]"); next }
       { k=$2 " " $3; if (k in val) body[$2] = body[$2] "    public static final int" (arr[k] ? "[] " : " ") $3 " = " val[k] ";\n" }
       END { print "package " pkg ";\n\npublic final class R {\n  private R() {}"
             for (t in body) print "  public static final class " t " {\n    private " t "() {}\n" body[t] "  }"
             print "}" }' "$W/R.txt" "$d/R.txt" > "$GEN/${pkg//.//}/R.java"
done

# ---- 3. Robolectric binary resources
mkdir -p "$TARGET/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$W/AndroidManifest.xml" "$W/resources.ap_" "$APP_PKG" > "$TARGET/test-classes/com/android/tools/test_config.properties"
echo "[android-res] ${#LIBS[@]} aars, $(grep -c . "$W/R.txt") resource symbols, $(find "$GEN" -name R.java | wc -l) R classes"
