#!/usr/bin/perl
# Stand-in for the object-storage upload script (bin/scripts/tfa_upload_2_oss.pl):
#   tfa_upload_2_oss.pl FILE PASSWORD_FILE [MESSAGE_TIME LOG_TIME]
# PUTs FILE with curl to <oss.url>/<file name>, basic authentication oss.user + the password in PASSWORD_FILE,
# through oss.proxy (".COLON." for ":") and without certificate checks when oss.secure.upload=false. The settings
# are read as the daemon reads them: COMMON_DATA_DIR/config/ahf.properties, else <data>/internal/config.properties.
# The two times go along as the headers X-Message-Time / X-Log-Time. Exit status: 0 for HTTP 2xx; an HTTP code
# N >= 300 is folded into 0-255 as the daemon unfolds it (3xx: N-175, 4xx: N-250, 5xx: N-325); else curl's code.
use strict; use warnings; use File::Basename; use Cwd 'abs_path';
my ($file, $pwfile, $msgtime, $logtime) = @ARGV;
die "usage: tfa_upload_2_oss.pl FILE PASSWORD_FILE [MESSAGE_TIME LOG_TIME]\n" unless defined $pwfile && -f ($file // '');
my $home = abs_path(dirname(abs_path($0)) . '/../..');
sub props { my %p; open(my $f, '<', shift) or return %p; while (<$f>) { next unless /^\s*([\w.]+)\s*=\s*(.*?)\s*$/; my ($k, $v) = ($1, $2);
  $v =~ s/\\(.)/$1/g; $p{$k} = $v } %p }  # values unescaped as java.util.Properties writes them
my %inst = props(-f "$home/tfa.install.properties" ? "$home/tfa.install.properties" : ($ENV{ORA_TFA_USER_HOME} || $ENV{HOME} || '') . '/.tfa/tfa.install.properties'); my $data = $inst{DATA_DIR} || $home;
my %ahf = props(($inst{AHF_HOME} || $home) . '/install.properties'); my %c = props("$data/internal/config.properties");
my %common = $ahf{COMMON_DATA_DIR} ? props("$ahf{COMMON_DATA_DIR}/config/ahf.properties") : (); %c = (%c, %common) if ($common{'oss.url'} // '') ne '';
my $url = $c{'oss.url'} // ''; if ($url eq '' || $url eq 'null') { print "ERROR: oss.url is not set\n"; exit 1 }
open(my $p, '<', $pwfile) or die "ERROR: cannot read $pwfile\n"; chomp(my $pw = <$p> // '');
my @cmd = ('curl', '-s', '-o', '/dev/null', '-w', '%{http_code}', '-X', 'PUT', '-T', $file, ($url =~ s{/*$}{}r) . '/' . basename($file));
push @cmd, '-u', "$c{'oss.user'}:$pw" if ($c{'oss.user'} // '') !~ /^(|null)$/;
push @cmd, '-k' if ($c{'oss.secure.upload'} // '') eq 'false';
push @cmd, '-x', $c{'oss.proxy'} =~ s/\.COLON\./:/gr if ($c{'oss.proxy'} // '') !~ /^(|null)$/;
push @cmd, '-H', "X-Message-Time: $msgtime", '-H', "X-Log-Time: $logtime" if defined $logtime;
open(my $cu, '-|', @cmd) or die "ERROR: cannot run curl\n"; my $code = <$cu> // ''; close $cu; my $rc = $? >> 8;
print "Upload of $file to $url: HTTP ", ($code || 'none'), "\n";
exit $rc if $rc; exit 0 if $code =~ /^2/; exit $code - 175 if $code >= 300 && $code < 400; exit $code - 250 if $code >= 400 && $code < 500;
exit $code - 325 if $code >= 500 && $code < 600; exit 1;
