#!/usr/bin/env bash
# Puts each unpacked AAR's classes on the class path (target/classes) and links the app's res/
# with every AAR's res/ through Debian's aapt: R.java for the app and each package that reads an R,
# and the resource apk that Robolectric reads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
classes="$target/classes"
gen="$target/generated-sources/r"
mkdir -p "$classes" "$gen"

res_args=()
packages=(com.quanetro.procedures dev.android.create_and_assign com.tortarex.aesencryption co.quanetro.apputils)
# Packages whose R the first commit holds with fixed ids.
keep="androidx.lifecycle.runtime androidx.lifecycle.viewmodel.savedstate github.nisrulz.stackedhorizontalprogressbar at.sybetra.dav4android"
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}/"
  stamp="$dir/.unpacked"
  if [ ! -e "$stamp" ]; then
    unzip -qo "$aar" -d "$dir"
    case "$(basename "$dir")" in
      onboarder-*)
        # Built on the old support library: its classes are rewritten to the AndroidX names.
        rm -rf "$target/jetify"
        unzip -qo "$dir/classes.jar" -d "$target/jetify"
        java -cp "$target/build-tools/*" "$base/build/Jetify.java" "$target/jetify" "$classes" ;;
      *)
        for jar in "$dir"classes.jar "$dir"libs/*.jar; do
          [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done ;;
    esac
    touch "$stamp"
  fi
  name=$(basename "$dir")
  fixed="$target/aar-res/$name"
  if [ -d "$dir/res" ]; then
    [ -d "$fixed" ] || python3 "$base/build/fix-aar-res.py" "$dir/res" "$fixed"
    res_args+=(-S "$fixed")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    case " $keep " in *" $pkg "*) ;; *) [ -n "$pkg" ] && packages+=("$pkg") ;; esac
  fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" \
  -F "$target/resources.ap_"
