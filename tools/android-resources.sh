#!/usr/bin/env bash
# Android resource step for the plain-Maven build (run by exec-maven-plugin in generate-sources).
#  1. unpacks every AAR listed by `dependency:list` (in Maven resolution order),
#  2. puts each AAR's classes.jar (+ libs/*.jar) content into target/classes (test-scope AARs:
#     target/test-classes) so that kotlinc, javac and surefire see them,
#  3. copies app + AAR res dirs into target and rewrites the few aapt2-only constructs aapt1 rejects,
#  4. runs Debian's aapt (aapt1) against framework-res.apk (API 29): R.java for the app package and,
#     via --extra-packages, for every library package whose code uses its R; resources.ap_ + assets.
# Usage: android-resources.sh <basedir> <build-dir> <aar-list-file> [framework-res.apk] [R package]
set -euo pipefail

basedir=$1
target=$2
list=$3
framework=${4:-/usr/share/android-framework-res/framework-res.apk}
custom_package=${5:-}

die() { echo "android-resources.sh: $*" >&2; exit 1; }
command -v aapt >/dev/null 2>&1 || die "aapt not found (apt-get install -y aapt android-framework-res)"
[ -f "$framework" ] || die "$framework not found (apt-get install -y android-framework-res)"
[ -f "$list" ] || die "AAR list $list not found (dependency:list should have written it)"

manifest=$basedir/src/main/AndroidManifest.xml
assets=$basedir/src/main/assets
aar_root=$target/aar
res_app=$target/res-app
gen=$target/generated-sources/r
ap=$target/resources.ap_
symbols=$target/r-symbols

unpack() { # unpack <zip> <dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then unzip -q -o "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

# aapt1 does not understand a few things that AGP/aapt2 accept.
sanitize() { # sanitize <res-dir>
  find "$1" -path "$1/values*" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  # forward references to ids declared later in the same file: aapt1 wants @+id
  find "$1" -name '*.xml' -not -path "$1/values*" -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

rm -rf "$aar_root" "$res_app" "$gen" "$symbols" "$ap"
mkdir -p "$aar_root" "$gen" "$symbols" "$target/classes" "$target/test-classes"

res_args=()
packages=()
while IFS= read -r line; do
  line=${line#"${line%%[![:space:]]*}"}
  case $line in *:aar:*) ;; *) continue ;; esac
  IFS=: read -r g a _type v scope file _rest <<<"$line"
  file=${file%% *}
  d=$aar_root/$g/$a
  unpack "$file" "$d"
  if [ "$scope" = test ]; then dest=$target/test-classes; else dest=$target/classes; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unpack "$j" "$dest"
  done
  [ "$scope" = test ] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    sanitize "$d/res"
    res_args+=(-S "$d/res")
  fi
  # R class for the library package: only if the AAR has symbols (R.txt) and its code uses <pkg>.R
  # (skips ~half of the 2 MB R.java files: the -ktx and resource-less AARs never touch their R).
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    if ! command -v unzip >/dev/null 2>&1 || { unzip -p "$d/classes.jar" || true; } | grep -aq "${pkg//.//}/R\\$"; then
      case " ${packages[*]-} " in *" $pkg "*) ;; *) packages+=("$pkg") ;; esac
    fi
  fi
done <"$list"

# App resources: aapt1 has no "navigation" resource type -> compile res/navigation/*.xml as xml
# resources, rewrite @navigation/ references, and add an R.navigation alias class below.
cp -r "$basedir/src/main/res" "$res_app"
nav_names=()
if [ -d "$res_app/navigation" ]; then
  mkdir -p "$res_app/xml"
  for f in "$res_app"/navigation/*.xml; do
    n=$(basename "$f" .xml); nav_names+=("$n"); mv "$f" "$res_app/xml/$n.xml"
  done
  rmdir "$res_app/navigation"
  find "$res_app" -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#@navigation/#@xml/#g'
fi
sanitize "$res_app"

asset_args=()
[ -d "$assets" ] && asset_args=(-A "$assets")
extra=$(IFS=:; echo "${packages[*]-}")

set -x
aapt package -f -m --auto-add-overlay \
  -M "$manifest" \
  -S "$res_app" "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$framework" \
  -J "$gen" --output-text-symbols "$symbols" \
  ${custom_package:+--custom-package "$custom_package"} \
  ${extra:+--extra-packages "$extra"} \
  -F "$ap"
{ set +x; } 2>/dev/null

if [ ${#nav_names[@]} -gt 0 ]; then
  app_pkg=${custom_package:-$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)}
  r=$gen/${app_pkg//.//}/R.java
  cls="    public static final class navigation {"
  for n in "${nav_names[@]}"; do
    id=$(awk -v n="$n" '$1=="int" && $2=="xml" && $3==n {print $4}' "$symbols/R.txt")
    cls+=$'\n'"        public static final int $n=$id;"
  done
  cls+=$'\n'"    }"
  # drop the closing brace of class R, append the alias class, close again
  sed -i '$d' "$r"
  printf '%s\n}\n' "$cls" >>"$r"
fi
echo "android-resources.sh: $(find "$gen" -name R.java | wc -l) R.java files, $(du -h "$ap" | cut -f1) $ap"
