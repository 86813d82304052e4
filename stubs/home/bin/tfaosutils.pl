#!/usr/bin/perl
# Stand-in for the daemon's OS helper script (bin/tfaosutils.pl). Sub-commands, as the daemon calls them:
#   countFilesInDirectory DIR                  the number of regular files under DIR (first stdout line)
#   createFileListFromDirectory DIR MIN OUT    writes to OUT the files under DIR modified in the last MIN minutes
#                                              (0: all), one absolute path a line; prints the count when done
#   cp SRC DESTDIR                             copies the tree SRC to DESTDIR/<name of SRC>
#   export2wrapfile OPTS RHOSTS USER           checks the XML options file OPTS and writes OPTS minus .opts plus
#                                              .wrap holding it with the receiver hosts; "ERROR: ..." when bad
#   getOracleInstanceList                      the instance monitors and stack daemons running (ps), plus the
#                                              instances the CRS_HOME of tfa_setup.txt reports ONLINE on this host
#   getUncompressedSize FILE                   the uncompressed size of a .gz or .zip file, else its size
#   listusers HOME                             the local user names on one line
use strict; use warnings; use Cwd; use File::Find; use File::Basename; use File::Copy; use File::Path 'make_path';
my $cmd = shift // '';
sub files { my ($dir, $cb) = @_; find({ no_chdir => 1, wanted => sub { $cb->($File::Find::name) if -f $File::Find::name } }, $dir) if -d $dir }
if ($cmd eq 'countFilesInDirectory') { my $n = 0; files($ARGV[0] // '', sub { $n++ }); print "$n\n"; exit 0 }
if ($cmd eq 'createFileListFromDirectory') {
  my ($dir, $min, $out) = @ARGV; my $since = ($min // 0) > 0 ? time - $min * 60 : 0; my @l;
  files($dir // '', sub { push @l, $_[0] if (stat $_[0])[9] >= $since });
  open(my $o, '>', $out) or die "ERROR: cannot write $out: $!\n"; print $o "$_\n" for @l; close $o;
  print scalar(@l), "\n"; exit 0 }
if ($cmd eq 'cp') {
  my ($src, $dst) = @ARGV; die "ERROR: usage cp SRC DESTDIR\n" unless defined $dst && -e $src; my $base = dirname($src);
  find({ no_chdir => 1, wanted => sub { (my $rel = $File::Find::name) =~ s/^\Q$base\E\/?//; my $t = "$dst/$rel";
    if (-d $_) { make_path($t) } else { copy($_, $t) or warn "ERROR: cp $_: $!\n" } } }, $src); exit 0 }
if ($cmd eq 'export2wrapfile') {
  my ($opts, $rhosts, $user) = @ARGV; open(my $f, '<', $opts // '') or do { print "ERROR: cannot read options file ", $opts // '', "\n"; exit 1 };
  my $x = do { local $/; <$f> }; my ($root) = $x =~ /^\s*(?:<\?xml[^>]*\?>\s*)?<([\w:.-]+)[^>]*>/;
  unless ($root && $x =~ /<\/\Q$root\E>\s*$/) { print "ERROR: $opts is not an XML document\n"; exit 1 }
  (my $wrap = $opts) =~ s/\.opts$//; $wrap .= '.wrap'; $x =~ s/<\?xml[^>]*\?>\s*//;
  open(my $w, '>', $wrap) or do { print "ERROR: cannot write $wrap\n"; exit 1 };
  print $w "<wrap user=\"$user\">\n<receivers>", join('', map { "<receiver>$_</receiver>" } split /,/, $rhosts // ''), "</receivers>\n$x</wrap>\n";
  print "Wrap file $wrap created\n"; exit 0 }
if ($cmd eq 'getOracleInstanceList') { print for grep { /_pmon_|ohasd\.bin|ocssd\.bin/ } `ps -eo pid,user,args 2>/dev/null`;
  my $home = dirname(dirname(Cwd::abs_path($0))); my ($crs) = map { /^CRS_HOME=(.+?)\s*$/ ? $1 : () } do { my $f; (open($f, '<', "$home/tfa_setup.txt") || open($f, '<', "$home/data/tfa_setup.txt")) ? <$f> : () };
  exit 0 unless $crs && -x "$crs/bin/crsctl"; my $host = lc((split /\./, `hostname`)[0]); chomp $host; my (%sid, $r);
  for (`"$crs/bin/crsctl" stat res -f`, `"$crs/bin/crsctl" stat res -v`) { $r = $1 if /^NAME=(.*)/; $sid{$r} = $1 if /^GEN_USR_ORA_INST_NAME\@SERVERNAME\(\Q$host\E\)=(.+)/;
    print "standin ", ($r =~ /asm/ ? 'asm' : 'ora'), "_pmon_$sid{$r}\n" if /^STATE=ONLINE on \Q$host\E$/ && $sid{$r} }
  print "standin $crs/bin/ohasd.bin\n" if system("\"$crs/bin/crsctl\" check crs >/dev/null 2>&1") == 0; exit 0 }
if ($cmd eq 'getUncompressedSize') {
  my $f = $ARGV[0] // ''; open(my $h, '<:raw', $f) or do { print "0\n"; exit 1 };
  if ($f =~ /\.gz$/) { seek($h, -4, 2); read($h, my $b, 4); print unpack('V', $b), "\n" }
  elsif ($f =~ /\.zip$/) { my $n = 0; for (`unzip -l "$f" 2>/dev/null`) { $n = $1 if /^\s*(\d+)\s+\d+ files?\s*$/ } print "$n\n" }
  else { print -s $f, "\n" } exit 0 }
if ($cmd eq 'listusers') { my @u; while (my @p = getpwent) { push @u, $p[0] } print "@u\n"; exit 0 }
print "ERROR: unknown command $cmd\n"; exit 1;
