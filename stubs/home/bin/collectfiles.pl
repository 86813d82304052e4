#!/usr/bin/perl
# Stand-in for the collection helper (bin/collectfiles.pl) that adds the extra diagnostics of a collection: it
# writes, into the collection's -repository directory, the state of the asked components (-actions
# "CRS,RDBMS=[db],OS,...") as the daemon sees it now: <host>_collectfiles.log (the request and what was run),
# <host>_CRS_status.txt (crsctl check crs / stat res -v, olsnodes -s), <host>_RDBMS_<db>_status.txt and
# <host>_ASM_status.txt (their cluster resources), <host>_OS_status.txt (uname, uptime, df, memory, top processes).
use strict; use warnings; use POSIX 'strftime';
my %o; while (@ARGV) { my $k = shift; $k =~ s/^-//; $o{$k} = @ARGV && $ARGV[0] !~ /^-[a-zA-Z]/ ? shift : 1 }
my ($repo, $host, $crs) = ($o{repository} // die("ERROR: no -repository\n"), $o{hostname} // 'localhost', $o{crshome} // '');
-d $repo or die "ERROR: no directory $repo\n"; s/^"|"$//g for grep { defined } @o{qw(starttime endtime)};
open(my $log, '>>', "$repo/${host}_collectfiles.log") or die "ERROR: $repo: $!\n";
printf $log "%s collect extra files for %s, user %s, window %s - %s, TZ %s\n", strftime('%Y-%m-%d %H:%M:%S', localtime), $o{actions} // '',
  $o{requser} // '', $o{starttime} // '', $o{endtime} // '', $o{TZ} // '';
sub run { my ($file, @cmds) = @_; open(my $f, '>>', "$repo/$file") or return; for my $c (@cmds) { print $f "### $c\n", `$c 2>&1`, "\n"; print $log "ran: $c\n" } }
my $ctl = $crs && -x "$crs/bin/crsctl" ? "$crs/bin/crsctl" : '';
my @act = ($o{actions} // '') =~ /(\w+(?:=\[[^\]]*\])?)/g;
push @act, map { "RDBMS=[$_]" } grep { length && $_ ne 'all' } split /,/, $o{database} // '' unless grep { /^RDBMS=/ } @act;
for my $a (@act) { my ($c, $v) = $a =~ /^(\w+)(?:=\[(.*)\])?$/; $c = uc $c;
  if ($c eq 'CRS' && $ctl) { run("${host}_CRS_status.txt", "$ctl check crs", "$ctl stat res -v", "$crs/bin/olsnodes -s") }
  elsif ($c eq 'ASM' && $ctl) { run("${host}_ASM_status.txt", "$ctl stat res ora.asm -v", map { "$ctl stat res $_ -v" } grep { /\.dg$/ } map { /^NAME=(.*)/ ? $1 : () } `$ctl stat res`) }
  elsif ($c eq 'RDBMS' && $ctl) { run("${host}_RDBMS_${_}_status.txt", "$ctl stat res ora.$_.db -v") for grep { /^[\w\$#]+$/ } map { s/^\s+|\s+$//gr } split /,/, $v // '' }
  elsif ($c eq 'OS') { run("${host}_OS_status.txt", 'uname -a', 'uptime', 'df -P', 'cat /proc/meminfo', 'ps -eo pid,user,pcpu,pmem,etime,args --sort=-pcpu | head -25') }
  else { print $log "nothing extra to collect for $c\n" } }
print $log "chmos: no cluster health monitor data in this home\n" if $o{chmos};
print "Extra files collected in $repo\n"; exit 0;
