#!/bin/sh
<#list ops as op>
echo ${op.name}
"${container.home}/bin/jboss-cli.sh" --connect --command="${op.command}" || exit 1
</#list>
