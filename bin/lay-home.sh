#!/bin/sh
# Lays a working daemon home in <dir>/home from the template (src/main/home) and the stand-in programs
# (stubs/home), and writes <dir>/.tfa/tfa.install.properties, which the daemon reads through
# ORA_TFA_USER_HOME=<dir>. With CRS=1 the stand-in cluster home and database home (stubs/crshome,
# stubs/sqlplus) are laid beside it and CRS_HOME names the cluster home; its event source is
# <dir>/crshome/evm/events (CLSCE_EVENTS); the user who lays them owns them (ORACLE_OWNER), as the daemon runs
# the database's sqlplus as that owner.
set -e
src=$(cd "$(dirname "$0")/.." && pwd)
dir=$(mkdir -p "$1" && cd "$1" && pwd)
home=$dir/home
mkdir -p "$home" "$dir/.tfa"
cp -R "$src/src/main/home/." "$home/"
[ -d "$src/stubs/home" ] && cp -R "$src/stubs/home/." "$home/"
find "$home" -path "$home/data" -prune -o -type f \( -name '*.pl' -o -name '*.sh' -o -name tfactl -o -name tnt \) -exec chmod 755 {} +
mkdir -p "$home/data/diag" "$home/data/internal/.root" "$home/data/database/BERKELEY_JE_DB"
mkdir -p "$home/data/output/inventory"
printf 'AHF_HOME=%s\nDATA_DIR=%s\nDIAG_DIR=%s\n' "$home" "$home/data" "$home/data/diag" > "$dir/.tfa/tfa.install.properties"
if [ "${CRS:-0}" = 1 ]; then
  cp -R "$src/stubs/crshome" "$src/stubs/sqlplus" "$dir/"
  chmod 755 "$dir/crshome/bin/"* "$dir/sqlplus/bin/"*
  mkdir -p "$dir/crshome/jlib" && : > "$dir/crshome/jlib/cha-diag-msg.jar"
  sed -i "s|^CRS_HOME=.*|CRS_HOME=$dir/crshome|" "$home/data/tfa_setup.txt"
  sed -i "s|^ORACLE_OWNER=.*|ORACLE_OWNER=$(id -un)|; s|^ORA_DBA_GROUP=.*|ORA_DBA_GROUP=$(id -gn)|" "$dir/crshome/crs/install/crsconfig_params"
fi
echo "$home"
