#!/bin/sh
echo "${deployed.name}" > "${deployed.container.home}/note"
