#!/bin/sh
rm "${deployed.container.home}/note"
