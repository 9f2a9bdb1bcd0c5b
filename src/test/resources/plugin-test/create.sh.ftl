#!/bin/sh
echo "Created ${deployed.name} on ${deployed.container.name}<#if previousDeployed??> (was ${previousDeployed.name})</#if>"
