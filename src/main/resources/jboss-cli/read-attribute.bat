@echo off
call "${container.home}\bin\jboss-cli.bat" --connect --commands="${commands}"
