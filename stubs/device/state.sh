# Stands in for the phone's state behind its root shell tools (stubs/device): properties,
# settings and content rows are key=value lines in files under $ENCORE_DEVICE.
: "${ENCORE_DEVICE:?ENCORE_DEVICE names the stand-in device state directory}"
mkdir -p "$ENCORE_DEVICE"

state_get() { # file key
    sed -n "s/^$2=//p" "$ENCORE_DEVICE/$1" 2>/dev/null | tail -n 1
}

state_put() { # file key value
    touch "$ENCORE_DEVICE/$1"
    grep -v "^$2=" "$ENCORE_DEVICE/$1" > "$ENCORE_DEVICE/$1.new"
    printf '%s=%s\n' "$2" "$3" >> "$ENCORE_DEVICE/$1.new"
    mv "$ENCORE_DEVICE/$1.new" "$ENCORE_DEVICE/$1"
}
