#!/bin/sh
# Starts and stops the app's chat server: Debian's ejabberd with ejabberd/ejabberd.yml, data under
# $EJABBERD_DATA (default /tmp/rcn-ejabberd). It listens on 127.0.0.1 port 80, so it runs as root:
# Debian's ejabberdctl would switch to the "ejabberd" user, so a copy of it without that switch is used.
#   run.sh start | stop | status | ctl COMMAND...   (e.g. run.sh ctl register alice 203.0.113.10 secret)
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
DATA=${EJABBERD_DATA:-/tmp/rcn-ejabberd}
NODE=rcn_ejabberd@localhost

prepare() {
    mkdir -p "$DATA/conf" "$DATA/spool" "$DATA/logs"
    sed 's/^INSTALLUSER=.*/INSTALLUSER=/' /usr/sbin/ejabberdctl > "$DATA/ejabberdctl"
    chmod +x "$DATA/ejabberdctl"
    sed "s|@DATA@|$DATA|" "$HERE/ejabberd.yml" > "$DATA/conf/ejabberd.yml"
    cp "$HERE/tls.pem" "$DATA/conf/tls.pem"
    cp /etc/ejabberd/inetrc "$DATA/conf/inetrc"
}

ctl() {
    "$DATA/ejabberdctl" --node "$NODE" --config-dir "$DATA/conf" --spool "$DATA/spool" --logs "$DATA/logs" "$@"
}

running() {
    [ -x "$DATA/ejabberdctl" ] && ctl status >/dev/null 2>&1
}

case "$1" in
    start)
        if running; then echo "ejabberd already running"; exit 0; fi
        prepare
        # The daemon keeps no descriptor of its caller's, such as the flock held on a shared lock file.
        exec 3>&- 4>&- 5>&- 6>&- 7>&- 8>&- 9>&-
        ctl start 2>/dev/null
        i=0
        until running; do
            i=$((i + 1))
            if [ $i -ge 60 ]; then echo "ejabberd did not start, see $DATA/logs" >&2; exit 1; fi
            sleep 1
        done
        echo "ejabberd running (127.0.0.1:80, host 203.0.113.10, api http://127.0.0.1:5280/api)"
        ;;
    stop)
        if ! running; then echo "ejabberd not running"; exit 0; fi
        ctl stop >/dev/null 2>&1 || true
        ctl stopped >/dev/null 2>&1 || true
        sleep 1
        epmd -names 2>/dev/null | grep -q name || epmd -kill >/dev/null 2>&1 || true
        echo "ejabberd stopped"
        ;;
    status)
        ctl status
        ;;
    ctl)
        shift
        ctl "$@"
        ;;
    *)
        echo "usage: $0 start|stop|status|ctl COMMAND..." >&2
        exit 2
        ;;
esac
