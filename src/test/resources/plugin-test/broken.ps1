Get-Item C:\missing
