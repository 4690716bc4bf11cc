# Provisioning script for a Phicomm K2P running OpenWrt, run as `sh -s` after
#   set -- number ip ssid5 ssid2 password mac mode
# mode check: only checks that this is the expected device and that its config can be changed.
# mode network: sets root's password, the LAN address, one VLAN interface named by the number and
#   both radios' AP interfaces on it, then applies them in the background.
# mode reboot: the same, then reboots (the bootloader was just written).
set -eu
NUMBER=$1 IP=$2 SSID5=$3 SSID2=$4 PASSWORD=$5 MAC=$6 MODE=$7
[ "$(cat /tmp/sysinfo/board_name)" = 'phicomm,k2p' ]
[ "$(cat /sys/class/net/eth0/address)" = "$MAC" ]
case "$MODE" in
check)
    uci -q get network.lan >/dev/null
    uci -q get wireless.radio0 >/dev/null
    uci -q get wireless.radio1 >/dev/null
    echo AP_PREFLIGHT_OK
    ;;
network|reboot)
    printf '%s\n%s\n' "$PASSWORD" "$PASSWORD" | passwd root >/dev/null
    uci set network.lan.ipaddr="$IP"
    uci set network."$NUMBER"=interface
    uci set network."$NUMBER".proto=none
    uci set network."$NUMBER".device="eth0.$NUMBER"
    for radio in radio0 radio1; do
        if [ "$radio" = radio1 ]; then ssid=$SSID5; else ssid=$SSID2; fi
        uci set wireless.ap_$radio=wifi-iface
        uci set wireless.ap_$radio.device=$radio
        uci set wireless.ap_$radio.mode=ap
        uci set wireless.ap_$radio.ssid="$ssid"
        uci set wireless.ap_$radio.network="$NUMBER"
        uci set wireless.ap_$radio.disabled=0
        uci set wireless.$radio.disabled=0
    done
    uci commit
    sync
    if [ "$MODE" = reboot ]; then
        echo AP_REBOOT_REQUIRED=1
        (sleep 3; reboot) </dev/null >/dev/null 2>&1 &
    else
        (sleep 3; /etc/init.d/network restart; wifi) </dev/null >/dev/null 2>&1 &
    fi
    ;;
*)
    echo "unknown mode: $MODE" >&2
    exit 1
    ;;
esac
