#!/usr/bin/perl
# Stand-in for the redaction runner (bin/tfa_runacr.pl) the daemon calls on a finished collection:
#   tfa_runacr.pl -ahf_home H -version                      prints "ACR version: <v>" (v from
#                                                           <H>/common/acr/acr_home/version, else "standin")
#   tfa_runacr.pl -sanitize|-mask -ahf_home H -i ZIP        rewrites ZIP in place with this host's names and every
#                                                           IPv4 address redacted in its text entries: -mask puts
#                                                           "***" in their place, -sanitize a stable stand-in value
#                                                           (host_N / 10.0.0.N) kept per run. Exit 0 when done.
use strict; use warnings; use File::Temp 'tempdir'; use File::Find; use Cwd 'abs_path';
my %o; while (@ARGV) { my $k = shift; $o{$k} = @ARGV && $ARGV[0] !~ /^-/ ? shift : 1 }
if ($o{'-version'}) { my $v = 'standin'; if (open(my $f, '<', ($o{'-ahf_home'} // '') . '/common/acr/acr_home/version')) { chomp($v = <$f> // 'standin') }
  print "ACR version: $v\n"; exit 0 }
my $zip = $o{'-i'} or die "ERROR: no -i zip\n"; -f $zip or die "ERROR: no file $zip\n"; $zip = abs_path($zip);
my $mode = $o{'-sanitize'} ? 'sanitize' : $o{'-mask'} ? 'mask' : die "ERROR: -sanitize or -mask needed\n";
my $full = `hostname -f 2>/dev/null` || `hostname`; chomp $full; my @names = sort { length $b <=> length $a } grep { length } ($full, (split /\./, $full)[0]);
my (%map, $n); my $re = join('|', (map { "\\b\Q$_\E\\b" } @names), '\b(?:\d{1,3}\.){3}\d{1,3}\b');
sub repl { my $v = shift; return '***' if $mode eq 'mask'; $map{$v} //= $v =~ /^[\d.]+$/ ? '10.0.0.' . (++$n % 250) : 'host_' . (++$n); $map{$v} }
my $dir = tempdir(CLEANUP => 1); system('unzip', '-qq', '-o', $zip, '-d', $dir) == 0 or die "ERROR: cannot unzip $zip\n";
my $count = 0;
find({ no_chdir => 1, wanted => sub { return unless -f $_ && -T $_; local @ARGV = ($_); local $^I = ''; while (<>) { $count += s/($re)/repl($1)/ge; print } } }, $dir);
unlink $zip; system("cd '$dir' && zip -qr '$zip' .") == 0 or die "ERROR: cannot rezip $zip\n";
print "Redacted ($mode) $count values in $zip\n"; exit 0;
