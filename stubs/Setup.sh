#!/bin/sh
# Stand-in for the server-provisioning script that VoipAPIServer runs for PROVISION_SERVER:
# it prints what it would set up from its nine arguments and exits 0, or exits 1 when one is
# missing or empty.  Point voipAPI.server.SETUP_DIR at this folder.
for arg in "$1" "$2" "$3" "$4" "$5" "$6" "$7" "$8" "$9"; do
    [ -n "$arg" ] || { echo "Usage: Setup.sh <nine arguments, none empty>" >&2; exit 1; }
done
echo "Setting up server version $1 at $2"
echo "Phone server $4 for account $5, phone number $7"
echo "Customer $8"
