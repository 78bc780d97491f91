#!/bin/sh
# Builds the native stand-ins for the app's five JNI libraries (see the top of each .c file) with gcc:
# libextream_module.so, libopus_module_wrapper.so, librateest_module_wrapper.so, libpmtuc_jni.so,
# libmeta_module_wrapper.so, into target/native/ (or the folder given as $1).
# Usage: stubs/native/build.sh [OUTPUT_DIR]; run the JVM with -Djava.library.path=<that folder>.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../../target/native}
if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
for module in extream_module opus_module_wrapper rateest_module_wrapper pmtuc_jni meta_module_wrapper; do
  gcc -shared -fPIC -O2 -Wall -std=gnu11 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/lib$module.so" "$here/$module.c" -lpthread
done
