#!/usr/bin/env python3
# A plain stand-in for the servo controller board (a device), not the board's firmware.
# It links a pseudo-terminal as /dev/ttyUSB0 (run as root), takes the control pad's
# commands (! ~ SLaaaa. SUaaaa. SMaaaa. SAaaa. SPn. SD.) and answers each with one
# line ending in LF that states the servo state, e.g. "pin 11 pos 1500 ll 400 ul 2600".
import os, re, signal, sys, tty

LINK = "/dev/ttyUSB0"
COMMAND = re.compile(rb"[!~]|S([LUMAP])(\d+)\.|SD\.")


def reset():
    return {"pin": None, "pos": 1500, "ll": 400, "ul": 2600}


def apply(state, letter, value):
    if letter == b"L": state["ll"] = value
    elif letter == b"U": state["ul"] = value
    elif letter == b"M": state["pos"] = value
    elif letter == b"A": state["pos"] = state["ll"] + value * (state["ul"] - state["ll"]) // 180
    elif letter == b"P": state["pin"] = value


def main():
    master, slave = os.openpty()
    tty.setraw(slave)  # keep the slave open so that the pad may close and reopen the port
    os.symlink(os.ttyname(slave), LINK)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("servo controller stand-in on " + LINK, flush=True)
    state, pending = reset(), b""
    try:
        while True:
            pending += os.read(master, 256)
            while True:
                match = COMMAND.search(pending)
                if not match:
                    break
                pending = pending[match.end():]
                command = match.group(0)
                if command == b"!": state = reset()
                elif command == b"SD.": state["pin"] = None
                elif command != b"~": apply(state, match.group(1), int(match.group(2)))
                pin = "-" if state["pin"] is None else state["pin"]
                answer = "pin %s pos %d ll %d ul %d" % (pin, state["pos"], state["ll"], state["ul"])
                os.write(master, answer.encode() + b"\n")
                print(command.decode(), "->", answer, flush=True)
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(LINK)


if __name__ == "__main__":
    main()
