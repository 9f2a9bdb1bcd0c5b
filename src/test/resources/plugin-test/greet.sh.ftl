#!/bin/sh
echo "Deploying ${deployed.name} to ${deployed.container.name} as ${user}"
exit ${rc}
