#!/usr/bin/env bash
# Run by exec-maven-plugin in the generate-sources phase (see pom.xml); needs bash, unzip, aapt.
#  1. unzips every AAR that Maven resolved (the lists that dependency:build-classpath wrote,
#     in Maven's class-path order) into target/aar/<artifact>-<version>/
#  2. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (compile/runtime AARs)
#     or target/test-classes (test-only AARs): both folders are on kotlinc's, javac's and
#     surefire's class paths
#  3. runs Debian's aapt once over the app's res + every AAR's res: R.java for the app and for
#     each library package whose R is used (--extra-packages), and the binary resources.ap_
#  4. writes com/android/tools/test_config.properties for Robolectric
# usage: android-aar-res.sh BASEDIR BUILD_DIR MANIFEST RES_DIR FRAMEWORK_RES_APK APP_PACKAGE MIN_SDK
set -euo pipefail
basedir=$1 build=$2 manifest=$3 res=$4 framework=$5 app_package=$6 min_sdk=$7
aar_dir=$build/aar
r_dir=$build/generated-sources/r
rm -rf "$aar_dir" "$r_dir"
mkdir -p "$aar_dir" "$r_dir" "$build/classes" "$build/test-classes/com/android/tools"

res_args=()   # -S dir, in Maven's order
packages=()   # package="" of each AAR manifest
jars=()       # every classes.jar / libs/*.jar

unpack_list() { # $1 = file with ':'-separated AAR paths, $2 = where their classes go
  local list=$1 classes=$2 aars f d j pkg
  [ -s "$list" ] || return 0
  IFS=: read -r -a aars < "$list" || true
  for f in "${aars[@]}"; do
    [ -n "$f" ] || continue
    d=$aar_dir/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      jars+=("$j")
      # exit code 11 = "nothing matched the -x patterns"
      unzip -q -o "$j" -d "$classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' \
        2>/dev/null || [ $? -eq 11 ]
    done
    if [ -d "$d/res" ]; then
      # AAPT2-only syntax in AAR res that Debian's aapt (AAPT1) rejects:
      #   <id name="x"/>                        -> <item type="id" name="x"/>
      #   <attr format=".." name="android:x"/>  -> <attr name="android:x"/>  (would redefine a framework attr)
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -E -i \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
      #   a forward reference "@id/x" to an id that is declared ("@+id/x") later -> "@+id/x"
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      res_args+=(-S "$d/res")
    fi
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && packages+=("$pkg")
  done
}
unpack_list "$build/aar-main.txt" "$build/classes"
unpack_list "$build/aar-test.txt" "$build/test-classes"

# An R class only for the library packages that are used: by the AARs' own classes
# (androidx/appcompat/R$styleable...) or by our sources (androidx.appcompat.R...).
# (An R for every AAR works too, but each one is the full ~1 MB R.java that kotlinc and javac must compile.)
declare -A used=()
if [ ${#packages[@]} -gt 0 ]; then
  class_pats=() src_pats=()
  for p in "${packages[@]}"; do class_pats+=(-e "${p//.//}/R\$"); src_pats+=(-e "$p.R"); done
  while read -r m; do [ -n "$m" ] && used[${m%.R\$}]=1; done < <(
    for j in "${jars[@]}"; do unzip -p "$j" '*.class'; done | grep -aoF "${class_pats[@]}" | sort -u | tr / .)
  while read -r m; do [ -n "$m" ] && used[${m%.R}]=1; done < <(
    grep -rhowF --include='*.kt' --include='*.java' --exclude-dir=target "${src_pats[@]}" "$basedir" | sort -u || true)
fi
extra=$(IFS=:; echo "${!used[*]}")
echo "[aar] ${#packages[@]} AARs, $(( ${#res_args[@]} / 2 )) with res/; R classes for $app_package and: ${extra:-none}"

# -S order: first match wins, so the app's res first, then the AARs in Maven's order (preorder:
# a library before its dependencies). --auto-add-overlay: resources only found in an AAR are added.
aapt package -f -m \
  --auto-add-overlay --no-version-vectors \
  --min-sdk-version "$min_sdk" \
  -M "$manifest" \
  -I "$framework" \
  -S "$res" "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$r_dir" \
  -F "$build/resources.ap_"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$build/resources.ap_
android_custom_package=$app_package
PROPS
