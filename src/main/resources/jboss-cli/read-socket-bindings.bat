@echo off
<#list ops as op>
echo ${op.name}
call "${container.home}\bin\jboss-cli.bat" --connect --command="${op.command}" || exit /b 1
</#list>
