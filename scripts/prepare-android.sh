#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the support AARs that the dependency plugin listed,
# has Debian's aapt make R and the resource apk, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/aars" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res_args=() packages=()
n=0
for kind in main test; do
  IFS=: read -r -a aars < "$t/aars-$kind.txt" || true
  for aar in "${aars[@]}"; do
    n=$((n + 1)); dir="$t/aars/$n"
    if [ ! -d "$dir" ]; then
      unzip -qo "$aar" -d "$dir"
      out="$t/classes"; [ "$kind" = test ] && out="$t/test-classes"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
      done
    fi
    [ "$kind" = main ] && [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    # A library whose classes use its own R needs that R made under its package too.
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ "$kind" = main ] && [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -a "${pkg//.//}/R\\$" > /dev/null; then
      packages+=("$pkg")
    fi
  done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

top=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$t/resources.ap_
android_custom_package=io.dorravik.android
PROPS
