#!/usr/bin/env bash
# Unpacks every AAR that Maven copied into <target>/aars: its classes go to <target>/classes and
# its resources into one aapt run, which writes R for com.obrazo and for each library package.
set -euo pipefail
target="$1"; gen="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
classes="$target/classes"; out="$target/aars-unpacked"
mkdir -p "$classes" "$out" "$gen"
res_args=(); packages=()
for aar in "$target"/aars/*.aar; do
  name="$(basename "$aar" .aar)"; dir="$out/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"; done
  fi
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  [ -n "$pkg" ] && packages+=("$pkg")
  # Support-library resources clash with AndroidX's attributes of the same names.
  case "$name" in com.android.support.*|android.arch.*) continue;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
mkdir -p "$root/src/main/assets"
extra="$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"
aapt package -f -m -J "$gen" -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${res_args[@]}" --auto-add-overlay --extra-packages "$extra" -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
