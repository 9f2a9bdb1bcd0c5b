# Base runtime of PowerShell steps: stop at the first error, and leave with exit code 1 when one is thrown.
$ErrorActionPreference = "Stop"
trap { Write-Error $_; exit 1 }
