#!/bin/sh
# Lays a working daemon home in <dir>/home from the template (src/main/home) and the stand-in programs
# (stubs/home), and writes <dir>/.tfa/tfa.install.properties, which the daemon reads through
# ORA_TFA_USER_HOME=<dir>. Optional: a CRS home from stubs/crshome is laid in <dir>/crshome and named
# in tfa_setup.txt when CRS=1.
set -e
src=$(cd "$(dirname "$0")/.." && pwd)
dir=$(mkdir -p "$1" && cd "$1" && pwd)
home=$dir/home
mkdir -p "$home" "$dir/.tfa"
cp -R "$src/src/main/home/." "$home/"
[ -d "$src/stubs/home" ] && cp -R "$src/stubs/home/." "$home/"
find "$home" -path "$home/data" -prune -o -type f \( -name '*.pl' -o -name '*.sh' -o -name tfactl -o -name tnt \) -exec chmod 755 {} +
mkdir -p "$home/data/diag" "$home/data/internal/.root" "$home/data/database/BERKELEY_JE_DB"
printf 'AHF_HOME=%s\nDATA_DIR=%s\nDIAG_DIR=%s\n' "$home" "$home/data" "$home/data/diag" > "$dir/.tfa/tfa.install.properties"
if [ "${CRS:-0}" = 1 ]; then
  cp -R "$src/stubs/crshome" "$dir/crshome"
  chmod -R 755 "$dir/crshome/bin"
  mkdir -p "$dir/crshome/jlib" && : > "$dir/crshome/jlib/cha-diag-msg.jar"
  sed -i "s|^CRS_HOME=.*|CRS_HOME=$dir/crshome|" "$home/data/tfa_setup.txt"
fi
echo "$home"
