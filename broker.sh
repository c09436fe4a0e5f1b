#!/usr/bin/env bash
# Installs (apt-get) and starts the RabbitMQ broker that the tests and the example use,
# then waits until it accepts connections on localhost:5672 (default guest account).
set -e
if ! command -v rabbitmq-server >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y rabbitmq-server
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/5672) 2>/dev/null; then
  # A node that is already starting refuses a second start; the wait below decides.
  rabbitmq-server -detached || true
fi
for i in $(seq 1 120); do
  if (exec 3<>/dev/tcp/127.0.0.1/5672) 2>/dev/null; then
    echo "RabbitMQ is up on localhost:5672"
    exit 0
  fi
  sleep 1
done
echo "RabbitMQ did not start on localhost:5672" >&2
exit 1
