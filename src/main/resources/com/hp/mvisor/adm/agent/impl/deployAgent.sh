#!/bin/bash
# Installs the capture agent on this destination machine and points it at the controller.
# Run by the controller (AgentDeployer), as root:
#   deployAgent.sh DEB CONTROLLER_IP AGENT_IP TOKEN
# Prints "Deployed Successfully", or a line "  ERROR: <reason>" and exits non-zero.

CONF_DIR=/opt/sdn/agent/conf

fail() {
    echo "  ERROR: $1"
    exit 1
}

[ $# -eq 4 ] || fail "Usage: deployAgent.sh DEB CONTROLLER_IP AGENT_IP TOKEN"
DEB=$1
CONTROLLER_IP=$2
AGENT_IP=$3
TOKEN=$4

[ -f "$DEB" ] || fail "Agent package $DEB is not found"
dpkg -i "$DEB" > /dev/null 2>&1 || fail "Failed to install the agent package $DEB"
mkdir -p "$CONF_DIR" || fail "Failed to create $CONF_DIR"
echo "$CONTROLLER_IP" > "$CONF_DIR/admip" || fail "Failed to write the controller address"
echo "$AGENT_IP" > "$CONF_DIR/agentip" || fail "Failed to write the agent address"
echo "$TOKEN" > "$CONF_DIR/token" || fail "Failed to write the agent token"
chmod 600 "$CONF_DIR/token"
echo "Deployed Successfully"
