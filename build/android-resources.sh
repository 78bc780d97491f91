#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after the dependency plugin copied every AAR to target/aar-files.
# Puts each AAR's classes into target/classes (Maven puts no AAR on a class path) and builds the
# resources with Debian's aapt 1: the app's res first, each library's res as an overlay, R for the app
# and every library package in target/generated-sources/r, the packed resources in target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aar-res" "$t/generated-sources/r" "$t/classes"
res=(-S src/main/res)
pkgs=()
for f in "$t"/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  dir="$t/aar/$name"
  unzip -qo "$f" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    # WebRTC's classes backed by its native library give way to the stand-ins in stubs/java/org/webrtc.
    unzip -qo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*' 'org/webrtc/PeerConnection.class' \
      'org/webrtc/PeerConnection$*' 'org/webrtc/PeerConnectionFactory*' 'org/webrtc/MediaStream.class' \
      'org/webrtc/MediaStreamTrack*' 'org/webrtc/VideoTrack.class' 'org/webrtc/AudioTrack.class' \
      'org/webrtc/DefaultVideo*' 2>/dev/null || [ $? -eq 11 ]
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$t/aar-res/$name"
    # Two aapt2-only forms that aapt 1 refuses.
    find "$t/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    res+=(-S "$t/aar-res/$name")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
