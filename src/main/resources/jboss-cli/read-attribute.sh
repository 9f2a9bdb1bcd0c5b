#!/bin/sh
"${container.home}/bin/jboss-cli.sh" --connect --commands="${commands}"
