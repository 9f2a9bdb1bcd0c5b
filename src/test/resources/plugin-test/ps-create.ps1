Write-Host "Created $($deployed.name) on $($deployed.container.name)"
