#!/usr/bin/perl
# Stand-in for the OS mini-collection script (bin/scripts/osminicollect.pl) the telemetry handler runs on an OS
# alert:  osminicollect.pl [-disks M1,M2] [-memory] [-cpu] -collectiondir DIR -hostname H -minutes N -lines L
# It writes into DIR/OS: H_disk.txt (df of the mount points, their largest top-level entries), H_memory.txt (meminfo, the L
# largest processes by memory), H_cpu.txt (vmstat, the L busiest processes) and H_messages.txt (the last L lines
# of the system log when it changed in the last N minutes).
use strict; use warnings; use File::Path 'make_path';
my %o; while (@ARGV) { my $k = shift; $o{$k} = @ARGV && $ARGV[0] !~ /^-[a-z]/ ? shift : 1 }
my $dir = $o{'-collectiondir'} or die "ERROR: no -collectiondir\n"; my $h = $o{'-hostname'} // 'localhost';
my ($lines, $min) = (($o{'-lines'} // 50) =~ /^\d+$/ ? $o{'-lines'} : 50, ($o{'-minutes'} // 60) =~ /^\d+$/ ? $o{'-minutes'} : 60);
make_path("$dir/OS"); sub out { my ($f, @c) = @_; open(my $w, '>', "$dir/OS/${h}_$f.txt") or return; print $w "### $_\n", `$_ 2>&1`, "\n" for @c }
if (exists $o{'-disks'}) { my @m = grep { m{^/[\w/.-]*$} } split /,/, $o{'-disks'} eq '1' ? '' : $o{'-disks'};
  out('disk', 'df -P ' . join(' ', @m), map { "ls -laS $_ | head -$lines" } @m) }
out('memory', 'cat /proc/meminfo', "ps -eo pid,user,rss,vsz,pmem,args --sort=-rss | head -$lines") if $o{'-memory'};
out('cpu', 'vmstat 1 2', "ps -eo pid,user,pcpu,etime,args --sort=-pcpu | head -$lines") if $o{'-cpu'};
for my $log ('/var/log/messages', '/var/log/syslog') { next unless -f $log && (stat $log)[9] >= time - $min * 60; out('messages', "tail -n $lines $log"); last }
print "OS mini collection written to $dir/OS\n"; exit 0;
