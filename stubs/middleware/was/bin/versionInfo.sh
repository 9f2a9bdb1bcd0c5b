#!/bin/sh
# Stand-in for WebSphere's versionInfo: prints the product section as versionInfo does (version from WAS_VERSION).
printf 'Installed Product\n--------------------------------------------------------------------------------\n'
printf 'Name                  IBM WebSphere Application Server Network Deployment\nVersion               %s\nID                    ND\n' "${WAS_VERSION:-8.5.5.20}"
