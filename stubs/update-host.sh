#!/usr/bin/env bash
# Stand-in for the update host, on this machine (stubs/hosts points the test application's names here):
# HTTP on port 80 over <folder>/public_html (python3's http.server), FTP on port 21 over <folder> for
# USERNAME / PASSWORD (python3-pyftpdlib). Usage: bash stubs/update-host.sh [folder] (default stubs/host).
# Installs what is missing and returns once both servers listen.
set -euo pipefail
folder=$(realpath "${1:-$(dirname "$0")/host}")
/usr/bin/python3 -c 'import pyftpdlib' 2>/dev/null || { apt-get update -qq; apt-get install -y -qq python3-pyftpdlib; }
nohup /usr/bin/python3 -m http.server 80 --bind 127.0.0.1 --directory "$folder/public_html" >/tmp/update-host-http.log 2>&1 &
nohup /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 21 -d "$folder" -u USERNAME -P PASSWORD >/tmp/update-host-ftp.log 2>&1 &
for port in 80 21; do
	for i in $(seq 50); do
		(exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && continue 2
		sleep 0.2
	done
	echo "update host: nothing listens on port $port" >&2; exit 1
done
echo "update host: serving $folder (HTTP 80, FTP 21)"
