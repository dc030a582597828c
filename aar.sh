# Run by Maven: the classes of the AARs in target/aar go to target/classes, their res/ and the app's to R and res.ap_.
set -e
cd target
res=
pkgs=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
  if [ -s "$dir/R.txt" ]; then pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"; fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F res.ap_ --extra-packages "${pkgs#:}"
