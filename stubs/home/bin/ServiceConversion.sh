#!/bin/sh
# Stand-in: the real script turns the wrapper service into a system service, which needs a
# service host that this machine lacks. It only says what it would convert.
echo "ServiceConversion: would register the sensor of $(cd "$(dirname "$0")/.." && pwd) as a system service from conf/wrapper.conf"
