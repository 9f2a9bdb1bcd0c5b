Write-Host "Destroyed $($deployed.name) on $($deployed.container.name)"
