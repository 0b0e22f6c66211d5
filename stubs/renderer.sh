#!/usr/bin/env bash
# Stand-in for the TV: Debian's gmediarender, a real UPnP renderer, in a network namespace of our own
# (libupnp refuses loopback) at 10.77.0.2 over a veth pair. Usage: renderer.sh start|stop.
# start also makes target/tone.wav, ten minutes of silence to cast.
case $1 in
start)
  command -v gmediarender >/dev/null || apt-get install -y gmediarender || exit 1
  bash "$0" stop; mkdir -p target
  python3 -c "import wave; w = wave.open('target/tone.wav', 'wb'); w.setparams((1, 1, 8000, 0, 'NONE', '')); w.writeframes(b'\x80' * 4800000)"
  ip netns add livenest && ip link add livenest0 type veth peer name livenest1 netns livenest &&
    ip addr add 10.77.0.1/24 dev livenest0 && ip link set livenest0 up &&
    ip -n livenest addr add 10.77.0.2/24 dev livenest1 && ip -n livenest link set livenest1 up && ip -n livenest link set lo up || exit 1
  ip netns exec livenest gmediarender -I livenest1 -f "LiveNest TV" -u 6c1e5e2a-0000-4000-8000-000000000001 -p 49494 \
    --gstout-audiosink "fakesink sync=true" > target/renderer.log 2>&1 &
  for _ in $(seq 50); do grep -q "Ready for rendering" target/renderer.log && exit 0; sleep 0.2; done
  cat target/renderer.log; exit 1 ;;
stop)
  ip netns pids livenest 2>/dev/null | xargs -r kill; ip netns del livenest 2>/dev/null; ip link del livenest0 2>/dev/null; true ;;
esac
