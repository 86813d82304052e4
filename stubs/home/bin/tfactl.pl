#!/usr/bin/perl
# Stand-in for the daemon's command-line client (bin/tfactl.pl, run by bin/tfactl), for the sub-commands the
# daemon itself runs:
#   dbglevel -set PROFILE [-timeout Ns]   applies ext/dbglevel/PROFILE.prf ("MODULE COMP=LEVEL" lines) with
#                                         crsctl set log; with a timeout the old levels come back after N s
#   CATEGORY MEMBER TZ                    DbUtl member: writes the member's records (cluster resources of its type
#                                         from crsctl) as JSON lines under <data>/tmp, prints "JsonFile to generate <path>"
#   TOOL INTERVAL                         runs the external tool ext/TOOL/bin/TOOL INTERVAL
#   run TOOL [ARGS] | analyze -comp TOOL [ARGS]   runs the external tool ext/TOOL/bin/TOOL ARGS
#   parseevents                           counts the error lines of each inventoried alert log
#   createtntprop INVENTORY TZ            writes ext/tnt/conf/tnt.prop, the file list the log analyser reads (the
#                                         <file> records of INVENTORY, else the daemon's printinventory)
#   checkfileaccessusingsu LIST USER      writes LIST minus .lst plus .out: the listed paths USER cannot read
#   client cleanup NODE                   removes NODE from the collector key stores <home>/.*/collectorkey.store
#   managelogs -show usage [-saveusage] | -purge -older N[mhd]   usage / trace purge of the tfa_directories.txt dirs
#   diagcollect [-srdc NAME] [-database DB] [-event_time T] [-tag T] [-logid N] [flags]   asks the daemon, over
#                                         its local port (internal/NonRootport.txt), for a collection and waits
#                                         for its end
use strict; use warnings; use File::Basename; use Cwd 'abs_path'; use POSIX qw(strftime setsid); use IO::Socket::INET;
use File::Find; use File::Path 'make_path'; use File::Copy;
my $home = abs_path(dirname(abs_path($0)) . '/..');
sub props { my %p; open(my $f, '<', shift) or return %p; while (<$f>) { $p{$1} = $2 if /^\s*([\w.]+)\s*=\s*(.*?)\s*$/ } %p }
my %inst = props(-f "$home/tfa.install.properties" ? "$home/tfa.install.properties" : ($ENV{ORA_TFA_USER_HOME} || $ENV{HOME} || '') . '/.tfa/tfa.install.properties');
my $data = $inst{DATA_DIR} || $home; my %setup = (props("$home/tfa_setup.txt"), props("$data/tfa_setup.txt"));
my $crs = $setup{CRS_HOME} || $ENV{CRS_HOME} || ''; my $host = lc((split /\./, `hostname`)[0]); chomp $host;
my $me = (getpwuid($<))[0];
my $cmd = shift // '';

sub crsctl { return () unless $crs && -x "$crs/bin/crsctl"; my @r; my $cur;
  for (`"$crs/bin/crsctl" @_ 2>/dev/null`) { chomp; if (/^([^=]+)=(.*)$/) { $cur //= {}; $cur->{$1} = $2 } elsif ($cur) { push @r, $cur; $cur = undef } }
  push @r, $cur if $cur; return @r }
sub esc { my $s = shift // ''; $s =~ s/(["\\])/\\$1/g; $s =~ s/\t/\\t/g; $s =~ s/[\r\n]/ /g; return $s }
# One request to the daemon on its local port (internal/NonRootport.txt) as this user; its reply lines up to DONE.
sub ask { my $port = do { my $p; open($p, "<", "$data/internal/NonRootport.txt") ? <$p> : undef } // ''; $port =~ s/\D//g;
  my $sock = $port && IO::Socket::INET->new(PeerAddr => '127.0.0.1', PeerPort => $port, Timeout => 10) or return ();
  $sock->autoflush(1); print $sock "~~~~~~reqUser=$me~\n"; my $l = <$sock> // ''; return () if $l !~ /^sessionid=/;
  if (open(my $k, '<', "$data/.$me/${me}_mykey.rsa.pub")) { print $sock $_ for <$k> } print $sock "------finished_keyfile------\n$host:$_[0]\n";
  my @r; while (defined($l = <$sock>)) { chomp $l; last if $l eq 'DONE' || $l eq 'LOGINFAILED'; push @r, $l } print $sock "Bye\n"; return @r }

if ($cmd eq 'dbglevel') {
  my %o = @ARGV; my $p = $o{'-set'} or die "Usage: tfactl dbglevel -set PROFILE [-timeout Ns]\n";
  open(my $f, '<', "$home/ext/dbglevel/$p.prf") or do { print "ERROR: profile $p not found in $home/ext/dbglevel\n"; exit 1 };
  die "ERROR: no cluster home to set levels in\n" unless $crs && -x "$crs/bin/crsctl"; my @undo;
  while (<$f>) { next unless /^\s*(\w+)\s+(\S+)=(\S+)/; my ($m, $c, $l) = ($1, $2, $3);
    my ($old) = `"$crs/bin/crsctl" get log $m $c` =~ /Log Level: (\S+)\s*$/; push @undo, [$m, "$c=" . ($old // 0)]; print `"$crs/bin/crsctl" set log $m "$c=$l"` }
  print "Profile $p set\n";
  if (($o{'-timeout'} // '') =~ /^(\d+)s?$/ && !fork) { setsid(); open(STDOUT, '>', '/dev/null'); sleep $1; system("$crs/bin/crsctl", 'set', 'log', @$_) for @undo; exit 0 }
  exit 0 }
if ($cmd eq 'parseevents') {
  my $inv = ($setup{OUTPUTDIR} || "$data/output") . "/inventory/inventory.xml"; open(my $f, '<', $inv) or do { print "No inventory at $inv\n"; exit 1 };
  my $x = do { local $/; <$f> }; my $n = 0;
  while ($x =~ /<file>(.*?)<\/file>/sg) { my $r = $1; my ($p) = $r =~ /<filename>(.*?)<\/filename>/; my ($t) = $r =~ /<type>(.*?)<\/type>/;
    next unless $p && ($t // $p) =~ /alert/i && open(my $a, '<', $p); my $c = grep { /\b(ORA|CRS|TNS)-\d+/ } <$a>; $n += $c; print "$p : $c events\n" }
  print "Parsed events: $n\n"; exit 0 }
if ($cmd eq 'createtntprop') {
  my ($inv, $tz) = @ARGV; $tz = ($tz // '') =~ s/^"|"$//gr; open(my $f, '<', $inv // '') or do { print "ERROR: cannot read inventory $inv\n"; exit 1 };
  my $x = do { local $/; <$f> }; make_path("$home/ext/tnt/conf"); open(my $w, '>', "$home/ext/tnt/conf/tnt.prop") or die "ERROR: $!\n";
  print $w "TZ=$tz\n"; my $n = 0;
  while ($x =~ /<file>(.*?)<\/file>/sg) { my $r = $1; my %v = map { $r =~ /<$_>(.*?)<\/$_>/ ? ($_ => $1) : ($_ => '') } qw(filename type component database instance);
    next unless $v{filename}; print $w join('|', map { $v{$_} =~ s/&lt;/</gr =~ s/&gt;/>/gr =~ s/&amp;/&/gr } qw(filename type component database instance)), "\n"; $n++ }
  # A typical node's inventory.xml holds only its time zones: the files are in the daemon's store.
  unless ($n) { for (ask('printinventory')) { my @f = split /!/, $_, -1; next unless @f > 5 && $f[1] =~ m{^/}; print $w join('|', @f[1 .. 5]), "\n"; $n++ } }
  close $w; print "TNT configuration written: $n files\n"; exit 0 }
if ($cmd eq 'checkfileaccessusingsu') {
  my ($list, $user) = @ARGV; (my $out = $list) =~ s/\.lst$//; $out .= '.out';
  my $loop = 'while IFS= read -r f; do [ -r "$f" ] || printf "%s\n" "$f"; done';
  open(my $i, '<', $list) or die "ERROR: $list: $!\n"; my @bad;
  if ($< == 0 && $user ne 'root') { open(STDIN, '<&', $i); open(my $ph, '-|', 'su', '-s', '/bin/sh', $user, '-c', $loop) or die "ERROR: su $user: $!\n"; @bad = <$ph>;
    close $ph or die "ERROR: su $user failed\n" } else { @bad = map { "$_\n" } grep { !-r } map { chomp; $_ } <$i> }
  open(my $o, '>', $out) or die "ERROR: $out: $!\n"; print $o @bad; close $o;
  print "Access checked for $user: $out\n"; exit 0 }
if ($cmd eq 'client' && ($ARGV[0] // '') eq 'cleanup') {
  my $node = $ARGV[1] // die "Usage: tfactl client cleanup NODE\n"; my $n = 0;
  for my $s (glob("$home/.*/collectorkey.store")) { open(my $f, '<', $s) or next; my @l = <$f>; close $f; my @k = grep { !/^\Q$node\E=/ } @l;
    next if @k == @l; open(my $w, '>', $s) or next; print $w @k; $n++ }
  print "Collector $node removed from $n key store(s)\n"; exit 0 }
if ($cmd eq 'managelogs') {
  my %o; my @a = @ARGV; while (@a) { my $k = shift @a; $o{$k} = @a && $a[0] !~ /^-/ ? shift @a : 1 }
  my @dirs; if (open(my $f, '<', "$data/tfa_directories.txt")) { while (<$f>) { push @dirs, $1 if /_DIAGDEST=(.+?)\s*$/ && -d $1 } }
  if ($o{'-purge'}) { my ($n, $u) = ($o{'-older'} // '30d') =~ /^(\d+)([mhd]?)$/ or die "ERROR: bad age $o{'-older'}\n"; my $lim = time - $n * { m => 60, h => 3600, '' => 86400, d => 86400 }->{$u};
    for my $d (@dirs) { my ($c, $k) = (0, 0); find({ no_chdir => 1, wanted => sub { return unless -f && /\.(trc|trm)$/ && (stat _)[9] < $lim; $k += -s _; $c++ if unlink $_ } }, $d);
      printf "Purged %d files (%d kB) older than %s from %s\n", $c, $k / 1024, $o{'-older'}, $d } exit 0 }
  my $stamp = strftime('%Y-%m-%d %H:%M:%S', localtime); my @lines;
  for my $d (@dirs) { my ($kb) = `du -sk "$d" 2>/dev/null` =~ /^(\d+)/; push @lines, "$stamp|$host|$d|" . ($kb // 0) }
  print "Disk usage of the managed directories on $host\n", map { (split /\|/)[2] . " : " . (split /\|/)[3] . " kB\n" } @lines;
  make_path("$data/internal"); if ($o{'-saveusage'} && open(my $w, '>>', "$data/internal/managelogs_usage.txt")) { print $w "$_\n" for @lines } exit 0 }
if ($cmd eq 'diagcollect') {
  my (@f, %o); while (@ARGV) { my $a = shift @ARGV; if ($a =~ /^-(srdc|event_time|tag|logid|database|node)$/) { $o{$1} = shift @ARGV } else { push @f, $a } }
  my $logid = $o{logid} // strftime('%Y%m%d%H%M%S', localtime); my $tag = $o{tag} // "collection_$logid";
  unshift @f, '-node', $o{node} // 'local'; push @f, '-database', $o{database} if $o{database};
  if (defined $o{event_time}) { push @f, '-for', $o{event_time} } elsif (!grep { /^-(since|for|from|to|s|e)$/ } @f) { push @f, '-since', '12h' }
  if (my $s = $o{srdc}) { my %r = props("$data/internal/repository.properties"); my $repo = $r{directory} || $data . '/repository';
    my ($def) = grep { -f } ("$home/resources/srdc_$s.xml", map { "$home/resources/$_" } (do { my $x; open($x, "<", "$home/resources/autosrdc.xml") ? join("", <$x>) : "" } =~ /srdc="\Q$s\E"\s+file="([^"]+)"/g));
    if ($def) { make_path("$repo/suptools/srdc/user_$me"); copy($def, "$repo/suptools/srdc/user_$me/tfa_$s.xml") and push @f, '-xmlfilters', $s }
    else { print "SRDC $s has no definition; collecting without its filter\n" } }
  my $port = do { my $p; open($p, "<", "$data/internal/NonRootport.txt") ? <$p> : undef } // ''; $port =~ s/\D//g;
  my $sock = $port && IO::Socket::INET->new(PeerAddr => '127.0.0.1', PeerPort => $port, Timeout => 10) or do { print "ERROR: the daemon is not running (no local port)\n"; exit 1 };
  $sock->autoflush(1); print $sock "~~~~~~reqUser=$me~\n"; my $l = <$sock> // ''; if ($l !~ /^sessionid=/) { print "ERROR: login refused\n"; exit 1 }
  if (open(my $k, '<', "$data/.$me/${me}_mykey.rsa.pub")) { print $sock $_ for <$k> } print $sock "------finished_keyfile------\n";
  my $req = "$host:startdiagcollection:" . join(' ', @f, '-tag', $tag, '-logid', $logid) . ":$logid$host"; print $sock "$req\n"; my $rc = 1;
  while (defined($l = <$sock>)) { print $l; $rc = 0 if $l =~ /^SUCCESS/; last if $l =~ /^(SUCCESS|FAILED|DONE|LOGINFAILED)/ }
  print $sock "$host:Bye\n"; close $sock;
  # As the client does, returns once the collection has ended: every action of its id COMPLETE or FAILED.
  while (!$rc) { my @s = ask("printcollectionstatus:$logid$host"); last if !@s || !grep { !/!(COMPLETE|FAILED)/ } @s; sleep 2 }
  exit $rc }
if ($cmd eq 'run' || ($cmd eq 'analyze' && ($ARGV[0] // '') eq '-comp' && shift @ARGV)) { my $tool = shift(@ARGV) // '';
  my $t = "$home/ext/$tool/bin/$tool"; $tool =~ /^[\w.-]+$/ && -x $t or do { print "ERROR: external tool $tool is not installed ($t)\n"; exit 1 }; exec $t, @ARGV }
if (@ARGV == 1 && $ARGV[0] =~ /^\d+$/ && $cmd =~ /^[\w.-]+$/) { my $t = "$home/ext/$cmd/bin/$cmd";
  -x $t or do { print "ERROR: external tool $cmd is not installed ($t)\n"; exit 1 }; exec $t, $ARGV[0] }
if (@ARGV == 2 && $cmd =~ /^\w+$/) { my ($member, $tz) = @ARGV; $ENV{TZ} = $tz;
  my %type = (db_instance => 'ora.database.type', asm_instance => 'ora.asm.type', asm_diskgroup => 'ora.diskgroup.type', crs_resource => '', mgmtdb_instance => 'ora.mgmtdb.type');
  unless (exists $type{$member}) { print "JsonFile to generate none\n"; exit 0 }
  my %prof = map { ($_->{NAME} => $_) } crsctl(qw(stat res -f)); my $ts = strftime('%Y%m%d%H%M%S', localtime) . '000';
  my %map = (NAME => 'name', TYPE => 'type', LAST_SERVER => 'last_server', TARGET => 'target', TARGET_SERVER => 'target_server', STATE => 'state',
    INTERNAL_STATE => 'internal_state', STATE_DETAILS => 'state_details', LAST_STATE_CHANGE => 'last_state_change', ACL => 'acl', ORACLE_HOME => 'oracle_home',
    DB_UNIQUE_NAME => 'db_unique_name', USR_ORA_DB_NAME => 'db_name', CARDINALITY_ID => 'cardinality_id');
  make_path("$data/tmp"); my $file = "$data/tmp/${member}_$ts.$$.json"; open(my $w, '>', $file) or die "ERROR: $file: $!\n";
  for my $r (grep { $type{$member} eq '' || $_->{TYPE} eq $type{$member} } crsctl(qw(stat res -v))) { my %v = (%{$prof{$r->{NAME}} // {}}, %$r);
    my %o = (data_type => $member, timestamp => $ts, hostname => lc($v{LAST_SERVER} // $host));
    $o{oracle_sid} = $v{"GEN_USR_ORA_INST_NAME\@SERVERNAME($v{LAST_SERVER})"} if $v{LAST_SERVER} && $v{"GEN_USR_ORA_INST_NAME\@SERVERNAME($v{LAST_SERVER})"};
    $o{$map{$_}} = $v{$_} for grep { defined $v{$_} } keys %map;
    print $w '{', join(',', map { '"' . $_ . '":"' . esc($o{$_}) . '"' } sort keys %o), "}\n" }
  close $w; print "JsonFile to generate $file\n"; exit 0 }
print "ERROR: tfactl stand-in: unsupported command '$cmd @ARGV'\n"; exit 1;
