#!/bin/sh
# Lets every user reach the USB devices OblaDex talks to. Run it as root (sudo), then unplug and
# replug the devices.
#   1d50:6020  TOAD4+ / TOAD5 motor controller
#   10ce:eb70  WHB04 pendant
#   10ce:eb93  WHB04B pendant
#   0810:0005  joystick
set -e
RULES=/etc/udev/rules.d/50-obladex.rules
for ID in 1d50:6020 10ce:eb70 10ce:eb93 0810:0005
do
    VID=${ID%:*}
    PID=${ID#*:}
    echo "SUBSYSTEM==\"usb\", ATTRS{idVendor}==\"$VID\", ATTRS{idProduct}==\"$PID\", MODE=\"0666\""
    echo "KERNEL==\"hidraw*\", ATTRS{idVendor}==\"$VID\", ATTRS{idProduct}==\"$PID\", MODE=\"0666\""
done > "$RULES"
udevadm control --reload-rules
udevadm trigger
echo "Wrote $RULES"
