#!/usr/bin/env bash
# 构建的一步（pom.xml 在 generate-sources 调用）：解包 target/aar 中的 AAR，
# classes.jar 解到 target/classes，再用 Debian 的 aapt 生成各包的 R 与 Robolectric 读取的资源包
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
